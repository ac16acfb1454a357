/*
 * Describes one chapter of a resource: its id, size and oldname. The KB size is the unit that
 * StringHandle.getVolume(int) and getMemoryCondition take.
 */
package r001.edu.client.po;

/**
 * Plain fields with getters and setters, as the callers use them.
 * volume is the chapter size in KB.
 */
public class DetailResource {
	private int id;
	private int volume;
	private String oldname;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public String getOldname() {
		return oldname;
	}

	public void setOldname(String oldname) {
		this.oldname = oldname;
	}
}
