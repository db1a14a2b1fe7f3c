/*
 * Maps the two selector modes to integer codes, and fromInt gives RTS for any unknown code.
 */
package net.dalritec.viewer.recordingbar;

public enum  RecordingMode {
	RTS(0),
	PTS(1);
	private final int code;
	RecordingMode(int code) {
		this.code = code;
	}
	public int toInt() {
		return code;
	}
	public static RecordingMode fromInt(int code) {
		for (RecordingMode mode : RecordingMode.values()) {
			if (mode.toInt() == code) return mode;
		}
		return RTS;
	}
}
