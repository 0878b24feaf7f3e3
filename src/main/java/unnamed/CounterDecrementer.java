/*
 * Runs the inherited SolverCache step on a node, then lowers that node's counter by one.
 */
package unnamed;

public class CounterDecrementer extends SolverCache {
	public CounterDecrementer(SolverSystem graphMetrics) {
		super(graphMetrics);
	}

	@Override
	public void apply(ResolutionDependency node) {
		super.apply(node);
		node.counter--;
	}
}
