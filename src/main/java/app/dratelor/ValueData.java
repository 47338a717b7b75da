/*
 * Holds a string value with a code and the time at which it stops being valid.
 */
package app.dratelor;

public class ValueData {
	public String value;
	public int code;
	public long expiredTime;

	public ValueData(String value, int code) {
		this.value = value;
		this.code = code;
		// Expires one day after creation: 24*3600*1000 = 86,400,000 ms, small enough for int
		// arithmetic.
		expiredTime = System.currentTimeMillis() + (24 * 3600 * 1000);
	}

	@Override
	public String toString() {
		return "ValueData{" +
				"value='" + value + '\'' +
				", code=" + code +
				", expired=" + expiredTime +
				'}';
	}
}
