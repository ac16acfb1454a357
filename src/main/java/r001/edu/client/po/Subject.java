/*
 * Holds a subject's id, name, picture string and an int sequence, all set and read through plain
 * getters and setters with no checks.
 */
package r001.edu.client.po;

public class Subject {
	private int id;
	private String picture;
	private String subjectname;
	private int sequence;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPicture() {
		return picture;
	}

	public void setPicture(String picture) {
		this.picture = picture;
	}

	public String getSubjectname() {
		return subjectname;
	}

	public void setSubjectname(String subjectname) {
		this.subjectname = subjectname;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
