/* Stand-in for the platform's executor helper. */
package com.vmware.vise.util.concurrent;

import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RunnableFuture;

public final class ExecutorUtil {
   private ExecutorUtil() {
   }

   /** Runs each task on the executor and waits until all are done. */
   public static void executeTasks(Collection<? extends RunnableFuture<?>> tasks,
         Executor executor) throws InterruptedException {
      for (RunnableFuture<?> task : tasks) {
         executor.execute(task);
      }
      for (RunnableFuture<?> task : tasks) {
         try {
            task.get();
         } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
         }
      }
   }
}
