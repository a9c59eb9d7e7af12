package cc.catalysts.cp.remoting;

import java.io.Serializable;

/**
 * A named value passed along with a remote call.
 */
public class Argument implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	private final Serializable value;

	public Argument(String name, Serializable value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Serializable getValue() {
		return value;
	}

}
