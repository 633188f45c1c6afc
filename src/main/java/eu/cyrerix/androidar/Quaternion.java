package eu.cyrerix.androidar;

// Orientation handed to Unity, which reads the fields through JNI

public class Quaternion
{
	/**
	 * Unity reads these by name through JNI; keep their names and types.
	 */
	public float x;
	public float y;
	public float z;
	public float w;

	public void set(float x, float y, float z, float w)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
}
