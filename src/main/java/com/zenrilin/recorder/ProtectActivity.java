package com.zenrilin.recorder;

public class ProtectActivity extends BaseProtectActivity {

  @Override
  protected RecordStore createConfig() {
    RecordStore config = new RecordStore.ContactStore2();
    return config;
  }

  @Override
  protected int getColumnCount() {
    return 2;
  }
}
