// Stand-in for Play services' queue of task completion listeners; only unreachable library leftovers use it.
package tasks;

public interface ListenerQueue {
    void flush(TaskState task);
}
