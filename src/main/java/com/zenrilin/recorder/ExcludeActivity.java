package com.zenrilin.recorder;

/**
 * Uses ExcludeContactStore as its data source, with selection mode 1.
 */
public class ExcludeActivity extends BaseProtectActivity {
	@Override
	protected RecordStore createRecordStore() {
    	return new RecordStore.ExcludeContactStore();
   }
   
   @Override
   protected int getContactType() {
	   return 1;
   }
}
