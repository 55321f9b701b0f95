package kd.bos.entity;

/**
 * Stand-in for the host platform's runtime metadata types; the value is the FTYPE column.
 */
public enum RuntimeMetaType {
    Form(1), Config(2), List(3), MobList(4), Client(5), Control(6), Rule(7), DecimalFields(8),
    DateTimeFields(9), Version(10), FormPluginScript(11), Entity(12), Operate(13), Operations(14),
    NetCtrlOperate(15), Features(16), PrincipalRelation(17), BaseDataFieldFilter(18), LinkSet(19),
    CtLinkSet(20), PermissionControlType(21), TableDefine(22), App(23), AppMenu(24);

    private final short value;

    RuntimeMetaType(int value) {
        this.value = (short) value;
    }

    public short getValue() {
        return value;
    }

    public static RuntimeMetaType valueOf(int value) {
        for (RuntimeMetaType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.valueOf(value));
    }
}
