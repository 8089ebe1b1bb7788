/*
 * Gives its base activity a protect-contact record store and contact type 2.
 */
package com.zenrilin.recorder;

public class ProtectActivity extends BaseProtectActivity {

  @Override
  protected RecordStore createRecordStore() {
    return new RecordStore.ProtectContactStore();
  }

  @Override
  protected int getContactType() {
    return 2;
  }
}
