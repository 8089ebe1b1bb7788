/*
 * Supplies BaseProtectActivity with an IncludeContactStore as its record store and contact type 0.
 */
package com.zenrilin.recorder;

public class IncludeActivity extends BaseProtectActivity
{
	@Override
	protected RecordStore createRecordStore()
	{
		return new RecordStore.IncludeContactStore();
	}
	
	@Override
	protected int getContactType()
	{
		return 0;
	}
}
