// Stand-in for Play services' Task implementation state; only unreachable library leftovers use it.
package tasks;

public abstract class TaskState {
    public Object lock;
    public boolean complete;
    public Exception exception;
    public ListenerQueue listeners;

    public abstract void checkNotComplete();
}
