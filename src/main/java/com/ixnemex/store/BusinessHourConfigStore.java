/*
 * Shared store for business hour records that gives the base store one thing beyond the table
 * name: a reference from object entities.
 */
package com.ixnemex.store;

import com.ixnemex.api.APIConstants;
import com.ixnemex.util.Logger;

import java.util.List;
import java.util.Map;

public class BusinessHourConfigStore extends AbstractConfigStore{

  private static final Logger LOGGER = new Logger(BusinessHourConfigStore.class, "store", "Business Hour Config Store");

  private static final BusinessHourConfigStore STORE = new BusinessHourConfigStore();

  private BusinessHourConfigStore(){

    // The reference names the object store and its object.business.hour.profile property, marked
    // as a value-type reference.
    super("business.hour",LOGGER,false,

      List.of(Map.of("ref.entity", APIConstants.Entity.OBJECT,
        "ref.entity.prop", "object.business.hour.profile",
        "ref.entity.store", ConfigStore.OBJECT,
        "ref.entity.prop.type", APIConstants.ReferenceEntityPropertyType.VALUE)));
  }

  public static BusinessHourConfigStore getStore(){

    return STORE;

  }
}
