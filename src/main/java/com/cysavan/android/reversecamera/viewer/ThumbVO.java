package com.cysavan.android.reversecamera.viewer;

/**
 * One image row of the MediaStore query: its id, file path and mime type.
 */
public class ThumbVO {

	private int id;
	private String path;
	private String type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setType(String type) {
		this.type = type;
	}
}
