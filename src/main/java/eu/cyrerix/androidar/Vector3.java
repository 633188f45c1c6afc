package eu.cyrerix.androidar;

// Position handed to Unity, which reads the fields through JNI

public class Vector3
{
	/**
	 * Unity reads these by name through JNI; keep their names and types.
	 */
	public float x;
	public float y;
	public float z;

	public void set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
