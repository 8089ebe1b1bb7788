package com.zenrilin.recorder;

/**
 * Uses ContactStore1 as its data source, with selection mode 1.
 */
public class ExcludeActivity extends BaseProtectActivity {
	@Override
	protected RecordStore createRecordStore() {
    	return new RecordStore.ContactStore1();
   }
   
   @Override
   protected int getContactType() {
	   return 1;
   }
}
