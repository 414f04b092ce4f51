/* Stand-in for the platform's client task state. */
package com.vmware.vise.core.model.monitor;

public enum TaskState {
   RUNNING, SUCCESS, ERROR, CANCELED
}
