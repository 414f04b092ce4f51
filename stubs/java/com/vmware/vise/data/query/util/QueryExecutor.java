/* Stand-in for the platform's data query service: answers from the stand-in inventory. */
package com.vmware.vise.data.query.util;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;

import java.util.ArrayList;
import java.util.List;

import stubs.Inventory;

public class QueryExecutor {
   public PropertyValue[] getProperties(ManagedObjectReference[] refs, String[] names) {
      List<PropertyValue> result = new ArrayList<PropertyValue>();
      for (ManagedObjectReference ref : refs) {
         for (String name : names) {
            Object value = getProperty(ref, name);
            if (value != null) {
               PropertyValue propertyValue = new PropertyValue();
               propertyValue.resourceObject = ref;
               propertyValue.propertyName = name;
               propertyValue.value = value;
               result.add(propertyValue);
            }
         }
      }
      return result.toArray(new PropertyValue[0]);
   }

   public Object getProperty(ManagedObjectReference ref, String name) {
      return Inventory.get(ref.getValue() + "." + name);
   }
}
