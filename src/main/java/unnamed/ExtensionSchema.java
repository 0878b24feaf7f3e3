/*
 * Declares the operations of a protobuf extension schema: testing whether an extension is present,
 * parsing an extension or a message-set item from a CodedInputStream or a ByteString, and finding
 * an extension by its number. setExtension and setExtensionLazy return an ExtensionSchema, so
 * calls can be chained. getType tells whether the schema belongs to a message or to an extension
 * set.
 */
package unnamed;

public interface ExtensionSchema {
    boolean hasExtension(Descriptors.FieldDescriptor extensionTag);

    ExtensionType getType();

    Object parseMessageSetExtension(CodedInputStream input,
                                    ExtensionRegistryLite extensionRegistry,
                                    Descriptors.FieldDescriptor descriptor,
                                    ExtensionRegistry unknownFields);

    Object parseExtension(CodedInputStream input,
        ExtensionRegistryLite extensionRegistry,
        Descriptors.FieldDescriptor descriptor,
        ExtensionRegistry unknownFields);

    Object parseExtensionFrom(ByteString byteString, ExtensionRegistryLite extensionRegistry, Descriptors.FieldDescriptor descriptor,
        ExtensionRegistry unknownFields);

    MessageDescriptor.ExtensionInfo findExtensionByNumber(MessageDescriptor extensionRegistry, Descriptors.EnumDescriptor defaultInstance,
        int extensionNumber);

    /**
     * The boolean chooses whether the item is parsed lazily.
     */
    Object parseMessageSetItem(CodedInputStream input,
        Reader unknownFieldSetBuilder, boolean lazyClassInvocation);

    ExtensionSchema setExtensionLazy(Descriptors.FieldDescriptor descriptor, Object value);

    ExtensionSchema setExtension(Descriptors.FieldDescriptor descriptor, Object value);

    /**
     * Values returned by getType.
     */
    public static enum ExtensionType {
        MESSAGE, EXTENSION_SET;
    }
}
