/**
 * Pairs an int id with a name; the no-argument constructor leaves 0 and null.
 */
public final class IdName {

	private int id;
	private String name;
	
	public IdName() {}

	public IdName(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}
