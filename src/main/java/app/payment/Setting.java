/*
 * Holds one string key/value setting and can read its value as a boolean.
 */
package app.payment;

public class Setting {

	private String key;
	private String value;

	public String getKey() {
		return key;
	}

	public boolean asBoolean() {
		try {
			// Boolean.valueOf returns true only for "true" in any letter case; null and every
			// other string give false.
			return Boolean.valueOf(value);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if ("true".equalsIgnoreCase(value))
			return true;
		else if ("false".equalsIgnoreCase(value))
			return false;

		try {
			return Integer.valueOf(value) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public String getValue() {
		return value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
