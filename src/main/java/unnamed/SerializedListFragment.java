/*
 * Keeps a fragment's list of protobuf messages across instance-state saves by writing it to the
 * Bundle under "DATA" and parsing it back with one reusable builder. The format is a varint count,
 * then each message as a varint length and its bytes, which is the layout readMessage reads.
 */
package unnamed;

import android.os.Bundle;
import android.widget.ListAdapter;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.MessageLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SerializedListFragment<T extends MessageLite, B extends MessageLite.Builder, A extends ListAdapter> extends BaseListFragment<List<T>, A> {
	/**
	 * The builder is reused for every message; clearing it before each parse keeps fields from the
	 * previous message from carrying over, and clearing it afterwards leaves it empty.
	 */
	public final B builder;

	public SerializedListFragment(B builder) {
		this.builder = builder;
	}

	/**
	 * Takes the message type's default instance instead of a builder.
	 */
	@SuppressWarnings("unchecked")
	public SerializedListFragment(T defaultInstance) {
		// The cast is unchecked, so B must be the builder type this message creates.
		this((B) defaultInstance.newBuilderForType());
	}

	@Override
	public List<T> loadFromBundle(Bundle savedInstanceState) {
		byte[] bytes = savedInstanceState.getByteArray("DATA");
		// With no saved bytes, null is returned.
		if (bytes != null) {
			try {
				// Format: item count, then each message prefixed by its size
				CodedInputStream codedInputStream = CodedInputStream.newInstance(bytes, 0, bytes.length);
				int size = codedInputStream.readRawVarint32();
				ArrayList arrayList = new ArrayList(size);
				for (int i = 0; i < size; i++) {
					this.builder.clear();
					codedInputStream.readMessage(this.builder, ExtensionRegistryLite.getEmptyRegistry());
					MessageLite messageLite = this.builder.build();
					arrayList.add(messageLite);
				}
				this.builder.clear();
				return arrayList;
			} catch (IOException e) {
				// Truncated or malformed bytes surface here as a RuntimeException.
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// A null list writes nothing, so loadFromBundle later returns null.
		if (data != null) {
			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				try {
					CodedOutputStream codedOutputStream = CodedOutputStream.newInstance(byteArrayOutputStream, 4096);

					codedOutputStream.writeRawVarint32(data.size());
					for (MessageLite messageLite : data) {
						codedOutputStream.writeRawVarint32(messageLite.getSerializedSize());
						messageLite.writeTo(codedOutputStream);
					}
					// flush moves bytes still held in the 4096-byte coded buffer into the array
					// stream; without it, the saved array would be cut short.
					codedOutputStream.flush();
					bundle.putByteArray("DATA", byteArrayOutputStream.toByteArray());
					byteArrayOutputStream.close();
				} catch (Throwable e) {
					try {
						byteArrayOutputStream.close();
					} catch (Throwable e2) {
						e.addSuppressed(e2);
					}
					throw e;
				}
				return;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
