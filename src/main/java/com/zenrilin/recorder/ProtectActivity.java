package com.zenrilin.recorder;

public class ProtectActivity extends BaseProtectActivity {

  @Override
  protected RecordStore createRecordStore() {
    RecordStore config = new RecordStore.ProtectContactStore();
    return config;
  }

  @Override
  protected int getContactType() {
    return 2;
  }
}
