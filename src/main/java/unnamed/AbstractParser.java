/*
 * Parses protobuf messages from a byte array or a ByteString by handing a CodedInputStream to
 * parsePartialFrom, then checking that the stream ended cleanly. If that end check fails, the
 * partly parsed message is attached to the InvalidProtocolBufferException as unfinishedMessage
 * before it is rethrown. parseFrom also requires the message to be initialized, while the
 * ByteString parsePartialFrom returns it as it is. Every failure is rethrown unchecked through
 * sneakyThrow, so none of these methods declares an exception.
 */
package unnamed;

public abstract class AbstractParser<MessageType extends MessageLite>
    implements Parser<MessageType> {

  public static final ExtensionRegistryLite EMPTY_REGISTRY =
      ExtensionRegistryLite.EMPTY_REGISTRY_LITE;

  /**
   * A null message passes through unchanged. For an uninitialized message, only the text of an
   * uninitialized-message exception is kept, and it is raised as an InvalidProtocolBufferException
   * that carries the message.
   */
  public final MessageType checkMessageInitialized(MessageType message) {
    if (message != null && !message.isInitialized()) {
      RuntimeException uninitialized;
      // Extendable messages get their exception from the GeneratedMessageLite builder helper; any
      // other message gets a plain UninitializedMessageException.
      if (message instanceof ExtendableMessage) {
        uninitialized = GeneratedMessageLite.Builder.newUninitializedMessageException(
            (GeneratedMessageLite) message);
      } else {
        uninitialized = new UninitializedMessageException();
      }
      InvalidProtocolBufferException e =
          new InvalidProtocolBufferException(uninitialized.getMessage());
      e.unfinishedMessage = message;
      throw sneakyThrow(e);
    }
    return message;
  }

  public MessageType parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) {
    try {
      CodedInputStream input = CodedInputStream.newInstance(data, 0, data.length);
      MessageType message = (MessageType) parsePartialFrom(input, extensionRegistry);
      try {
        // This throws when the last tag read was not 0, so input that stopped early, such as on an
        // end-group tag, is reported even though a message was built.
        input.checkLastTagWas(0);
      } catch (Exception e) {
        if (e instanceof InvalidProtocolBufferException) {
          ((InvalidProtocolBufferException) e).unfinishedMessage = message;
        }
        throw e;
      }
      return checkMessageInitialized(message);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public Object parsePartialFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry) {
    try {
      CodedInputStream input = byteString.newCodedInput();
      MessageType message = (MessageType) parsePartialFrom(input, extensionRegistry);
      try {
        input.checkLastTagWas(0);
      } catch (Exception e) {
        if (e instanceof InvalidProtocolBufferException) {
          ((InvalidProtocolBufferException) e).unfinishedMessage = message;
        }
        throw e;
      }
      // A partial parse returns the message even when required fields are missing.
      return message;
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
    // The cast to E is erased, so the original throwable propagates as it is. The RuntimeException
    // return type only lets callers write "throw sneakyThrow(...)".
    throw (E) thrown;
  }
}
