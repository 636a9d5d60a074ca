package camera;

/**
 * An interface of <code>CloseGuard</code>: tracks whether a resource was closed.
 */
public interface GuardedCloseable
{
	public void close();
	public void warnIfOpen();
	/**
	 * closeMethodName names the method the caller must invoke to release the resource.
	 */
	public void open(String closeMethodName);
}
