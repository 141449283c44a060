// Stand-in for Play services' TaskCompletionSource; only unreachable library leftovers use it.
package tasks;

public abstract class ErrorDispatcher {
    public TaskState task;

    public abstract void setResult(Object result);
}
