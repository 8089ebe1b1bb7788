package com.zenrilin.recorder;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.zenrilin.recorder.stub.CloudServerStub;
import com.zenrilin.recorder.stub.PlainHttpRequestor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        File d = java.nio.file.Files.createTempDirectory("cs").toFile();
        CloudServerStub s = new CloudServerStub(d, 0);
        s.start();
        DbxRequestConfig config = DbxRequestConfig.newBuilder("x").withHttpRequestor(new PlainHttpRequestor(s.getHost())).build();
        DbxClientV2 c = new DbxClientV2(config, "tok");
        System.out.println("ACCT " + c.users().getCurrentAccount().getEmail());
    }
}
