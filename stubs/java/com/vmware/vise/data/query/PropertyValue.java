/* Stand-in for the platform's query result. */
package com.vmware.vise.data.query;

public class PropertyValue {
   public Object resourceObject;
   public String propertyName;
   public Object value;
}
