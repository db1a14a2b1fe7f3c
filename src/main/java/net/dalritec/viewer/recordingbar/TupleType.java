/*
 * Maps the integer codes 0 to 10 to tuple kinds, and fromInt scans every constant for a matching
 * code.
 */
package net.dalritec.viewer.recordingbar;

public enum TupleType 
{
    // 기본 tuple
    NORMAL(0), 

    // 움직임 tuple
    MOTION(1), 
    
    UNKNOWN1(2),
    UNKNOWN2(3),
    UNKNOWN3(4),
    UNKNOWN4(5),
    UNKNOWN5(6),
    UNKNOWN6(7),
    UNKNOWN7(8),
    UNKNOWN8(9),
    UNKNOWN9(10);

    private final int code;

    private TupleType(int code) {
        this.code = code;
    }

    public int toInt() {
        return code;
    }

    public static TupleType fromInt(int code)
    {
        for (TupleType type : TupleType.values()) 
        {
            if (type.toInt() == code)
            {
                return type;
            }
        }
        
        // Codes with no match, such as 11 or -1, give NORMAL rather than null.
        return NORMAL;
    }
}
