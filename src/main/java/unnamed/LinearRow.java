/*
 * Holds one sparse row of a linear solver as a linked list kept inside three parallel arrays:
 * variable ids, coefficients and next-index links. The links order entries by ascending variable
 * id, not by array position. head starts the list, and size also bounds every walk. update sets a
 * coefficient, add accumulates one and remove unlinks one, and each keeps the variable's
 * usageCount and cache entry in step. Slots freed by remove are marked with id -1 and reused
 * before the arrays double.
 */
package unnamed;

import java.util.Arrays;

public class LinearRow {
    public final SolverCache cache;
    public final SolverSystem system;

    public LinearRow(SolverCache cache, SolverSystem system) {
        this.cache = cache;
        this.system = system;
    }

    /**
     * Number of linked entries. Each walk stops after this many steps as well as at -1.
     */
    public int size = 0;
    /**
     * Length of the three arrays. It doubles when no free slot is left.
     */
    public int capacity = 8;
    /**
     * Cleared by remove when that variable is removed.
     */
    public ResolutionDependency constantVar = null;
    public int[] variableIds = new int[capacity];
    public int[] nextIndices = new int[capacity];
    public float[] values = new float[capacity];
    // index of the first entry of the linked list, -1 when the row is empty
    public int head = -1;
    // last slot handed out; once full, slots freed by remove are reused
    public int tail = -1;
    /**
     * Set once tail reaches the array end. From then on tail points at a slot freed by remove, if
     * there is one.
     */
    public boolean full = false;

    /**
     * Drops each listed variable from the cache, then resets the list state. Array contents are
     * left in place and are overwritten as slots are handed out again from index 0.
     */
    public final void clear() {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            ResolutionDependency v = system.variables[variableIds[current]];
            if (v != null) {
                v.removeFromCache(cache);
            }
            current = nextIndices[current];
            count++;
        }
        head = -1;
        tail = -1;

        full = false;
        size = 0;
    }

    /**
     * Returns the slack or error variable with the most negative coefficient, skipping variables
     * flagged in avoid and the variable second. If coefficients are -2 on a slack and -5 on an
     * error variable, the error variable wins; the result is null when no coefficient qualifies.
     */
    public ResolutionDependency pickPivot(boolean[] avoid, ResolutionDependency second) {
        int current = head;
        int count = 0;
        float min = 0f;
        ResolutionDependency minVariable = null;
        while (current != -1 && count < size) {
            if (values[current] < 0) {
                ResolutionDependency v = system.variables[variableIds[current]];
                if ((avoid == null || !avoid[v.id]) && v != second &&
                        (v.type == ResolutionDependency.Type.SLACK || v.type == ResolutionDependency.Type.ERROR)
                        && values[current] < min) {
                    min = values[current];
                    minVariable = v;
                }
            }
            current = nextIndices[current];
            count++;
        }
        return minVariable;
    }

    /**
     * index counts positions along the list, not array slots. The walk is linear, and past the end
     * the result is null.
     */
    public final ResolutionDependency getVariable(int index) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            if (count == index) {
                return system.variables[variableIds[current]];
            }
            current = nextIndices[current];
            count++;
        }
        return null;
    }

    /**
     * Same positional walk as getVariable; returns 0 past the end.
     */
    public final float getValueAt(int index) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            if (count == index) {
                return values[current];
            }
            current = nextIndices[current];
            count++;
        }
        return 0f;
    }

    public final boolean isUsedOnce(ResolutionDependency v) {
        return v.usageCount <= 1;
    }

    /**
     * An absent variable has coefficient 0.
     */
    public final float getCoefficient(ResolutionDependency v) {
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                return values[current];
            }
            current = nextIndices[current];
            count++;
        }
        return 0f;
    }

    /**
     * A zero value removes the entry. An existing entry is overwritten without changing
     * usageCount; a new entry is linked in after the last entry with a smaller id.
     */
    public final void update(ResolutionDependency v, float value) {
        if (value == 0) {
            remove(v, true);
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.usageCount++;
            v.updateCache(cache);
            size++;
            if (!full)
                if (++tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            return;
        }

        int current = head;
        int count = 0;
        int last = -1;
        while (current != -1 && count < size) {
            if (variableIds[current] == v.id) {
                values[current] = value;
                return;
            }
            if (variableIds[current] < v.id) {
                last = current;
            }
            current = nextIndices[current];
            count++;
        }

        // The slot is normally the one after tail. When full, tail is reused only if its slot was
        // freed (id -1). Otherwise the arrays are scanned for a freed slot while size is below
        // capacity, and as a last resort they grow. With all 8 slots used, index becomes 8,
        // capacity 16 and tail 7, and after the insert tail is 8.
        int index = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                index = variableIds.length;
            } else {
                index = tail;
            }
        }

        if (index >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= variableIds.length) {
            index = variableIds.length;
            capacity *= 2;
            full = false;
            tail = index - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[index] = v.id;
        values[index] = value;
        // Links the new slot after its id-order predecessor, or makes it the head when every
        // existing id is larger.
        if (last != -1) {
            nextIndices[index] = nextIndices[last];
            nextIndices[last] = index;
        } else {
            nextIndices[index] = head;
            head = index;
        }
        v.usageCount++;
        v.updateCache(cache);
        size++;
        if (!full) {
            tail++;
        }
        if (size >= variableIds.length) {
            full = true;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Adds value to any existing coefficient, or inserts a new entry exactly as update does; a
     * zero value changes nothing. When the sum reaches zero, for example 3 plus -3, the entry is
     * unlinked and usageCount decremented. removeFromCache decides whether the cache entry is
     * dropped too.
     */
    public final void add(ResolutionDependency v, float value, boolean removeFromCache) {
        if (value == 0) {
            return;
        }
        if (head == -1) {
            head = 0;
            values[head] = value;
            variableIds[head] = v.id;
            nextIndices[head] = -1;
            v.usageCount++;
            v.updateCache(cache);
            size++;
            if (!full)
                if (++tail >= variableIds.length) {
                    full = true;
                    tail = variableIds.length - 1;
                }
            return;
        }

        int current = head;
        int counter = 0;
        int last = -1;
        while (current != -1 && counter < size) {
            if (variableIds[current] == v.id) {
                values[current] += value;
                if (values[current] == 0) {
                    if (current == head) {
                        head = nextIndices[current];
                    } else {
                        nextIndices[last] = nextIndices[current];
                    }
                    if (removeFromCache)
                        v.removeFromCache(cache);
                    // When full, the slot just vacated becomes the next one handed out.
                    if (full) {
                        tail = current;
                    }
                    v.usageCount--;
                    size--;
                }
                return;
            }
            if (variableIds[current] < v.id) {
                last = current;
            }
            current = nextIndices[current];
            counter++;
        }

        int availableIdx = tail + 1;
        if (full) {
            if (variableIds[tail] != -1) {
                availableIdx = variableIds.length;
            } else {
                availableIdx = tail;
            }
        }
        if (availableIdx >= variableIds.length && size < variableIds.length) {
            for (int i = 0; i < variableIds.length; i++) {
                if (variableIds[i] == -1) {
                    availableIdx = i;
                    break;
                }
            }
        }
        if (availableIdx >= variableIds.length) {
            availableIdx = variableIds.length;
            capacity *= 2;
            full = false;
            tail = availableIdx - 1;
            values = Arrays.copyOf(values, capacity);
            variableIds = Arrays.copyOf(variableIds, capacity);
            nextIndices = Arrays.copyOf(nextIndices, capacity);
        }
        variableIds[availableIdx] = v.id;
        values[availableIdx] = value;
        if (last != -1) {
            nextIndices[availableIdx] = nextIndices[last];
            nextIndices[last] = availableIdx;
        } else {
            nextIndices[availableIdx] = head;
            head = availableIdx;
        }
        v.usageCount++;
        v.updateCache(cache);
        size++;
        if (!full) {
            tail++;
        }
        if (tail >= variableIds.length) {
            full = true;
            tail = variableIds.length - 1;
        }
    }

    /**
     * Returns the removed coefficient, or 0 when the variable is absent. constantVar is cleared
     * even when the variable is not in the row.
     */
    public final float remove(ResolutionDependency variable, boolean removeFromCache) {
        if (constantVar == variable) {
            constantVar = null;
        }
        if (head == -1) {
            return 0;
        }
        int current = head;
        int count = 0;
        int last = -1;
        while (current != -1 && count < size) {
            if (variableIds[current] == variable.id) {
                if (current == head) {
                    head = nextIndices[current];
                } else {
                    nextIndices[last] = nextIndices[current];
                }
                if (removeFromCache) {
                    variable.removeFromCache(cache);
                }
                variable.usageCount--;
                size--;
                // Marks the slot free so that the insertion scan can find it again.
                variableIds[current] = -1;
                if (full) {
                    tail = current;
                }
                return values[current];
            }
            last = current;
            current = nextIndices[current];
            count++;
        }
        return 0;
    }

    /**
     * Prints each entry in list order as " -> value : variable".
     */
    @Override
    public String toString() {
        String s = "";
        int current = head;
        int count = 0;
        while (current != -1 && count < size) {
            s = s + " -> ";

            s += values[current] + " : ";
            s += system.variables[variableIds[current]];
            current = nextIndices[current];
            count++;
        }
        return s;
    }
}
