/*
 * Holds app-wide integer codes and the names of data files, directories, content-provider
 * authorities and system library paths. Fields with literal values are compile-time constants that
 * javac copies into each class using them. The directory paths are blank finals that the static
 * initializer builds from File.separator when the class is first initialised. Every field is
 * final, so other code can only read them.
 */
package com.zenrilin.recorder;

import java.io.File;

/**
 * Holds only static fields and a static initializer; an instance adds nothing that the class
 * itself does not already expose.
 */
public class RecorderConstants {
    /**
     * The int codes form lettered families with numbered suffixes, and values repeat across names.
     * CODE_A, CODE_F, CODE_N and CODE_D0 are all 2, so a raw int cannot tell which name produced
     * it.
     */
    public static final int CODE_A = 2;
    public static final int CODE_A0 = 84;
    public static final int CODE_A1 = 55;
    public static final int CODE_A2 = 205;
    /**
     * The 3-suffixed values are not one ascending sequence. CODE_A3 to CODE_C3 run 2063 to 2065
     * and CODE_D3 jumps to 2081, then CODE_E3 restarts at 1.
     */
    public static final int CODE_A3 = 2063;
    public static final int CODE_A4 = 801;
    public static final int CODE_B = 3;
    public static final int CODE_B0 = 0;
    public static final int CODE_B1 = 56;
    public static final int CODE_B2 = 206;
    public static final int CODE_B3 = 2064;
    /**
     * Several 4-suffixed codes are negative, such as CODE_B4 and CODE_M4 to CODE_S4, so they
     * cannot be used directly as array indexes.
     */
    public static final int CODE_B4 = -1;
    public static final int CODE_C = 6;
    public static final int CODE_C0 = 1;
    public static final int CODE_C1 = 57;
    public static final int CODE_C2 = 207;
    public static final int CODE_C3 = 2065;
    public static final int CODE_C4 = 0;
    public static final int CODE_D = 31;
    public static final int CODE_D0 = 2;
    public static final int CODE_D1 = 71;
    public static final int CODE_D2 = 208;
    public static final int CODE_D3 = 2081;
    public static final int CODE_D4 = 1;
    /**
     * CODE_E to CODE_I run 1 to 5, and then CODE_J and CODE_K jump far above every neighbouring
     * code.
     */
    public static final int CODE_E = 1;
    public static final int CODE_E0 = 3;
    public static final int CODE_E1 = 72;
    public static final int CODE_E2 = 209;
    public static final int CODE_E3 = 1;
    public static final int CODE_E4 = 2;
    public static final int CODE_F = 2;
    public static final int CODE_F0 = 4;
    public static final int CODE_F1 = 73;
    public static final int CODE_F2 = 210;
    public static final int CODE_F3 = 2;
    public static final int CODE_F4 = 3;
    public static final int CODE_G = 3;
    public static final int CODE_G0 = 0;
    public static final int CODE_G1 = 74;
    public static final int CODE_G2 = 211;
    public static final int CODE_G3 = 1;
    public static final int CODE_G4 = 4;
    public static final int CODE_H = 4;
    /**
     * CODE_H0 to CODE_K0 step by 1000: 1001, 2001, 3001 and 4001. PreferenceDefaults compares
     * RecordService.platformType with a literal 1001 rather than with this field, so editing
     * CODE_H0 leaves that check unchanged.
     */
    public static final int CODE_H0 = 1001;
    public static final int CODE_H1 = 75;
    public static final int CODE_H2 = 212;
    public static final int CODE_H3 = 2;
    public static final int CODE_H4 = 5;
    public static final int CODE_H5 = 0;
    public static final int CODE_I = 5;
    public static final int CODE_I0 = 2001;
    public static final int CODE_I1 = 76;
    public static final int CODE_I2 = 213;
    public static final int CODE_I3 = 3;
    public static final int CODE_I4 = 6;
    public static final int CODE_I5 = 1;
    /**
     * Equals 2 shifted left by 24 bits, and CODE_K equals 3 shifted left by 24 bits. Only bits 24
     * and 25 are involved, and these values still fit in an int.
     */
    public static final int CODE_J = 33554432;
    public static final int CODE_J0 = 3001;
    public static final int CODE_J1 = 77;
    public static final int CODE_J2 = 214;
    public static final int CODE_J3 = 4;
    public static final int CODE_J4 = 7;
    public static final int CODE_J5 = 2;
    public static final int CODE_K = 50331648;
    public static final int CODE_K0 = 4001;
    public static final int CODE_K1 = 81;
    public static final int CODE_K2 = 215;
    public static final int CODE_K3 = 5;
    public static final int CODE_K4 = 20;
    /**
     * From CODE_L on, the bare-letter uppercase codes cycle through small values from 0 to 3.
     */
    public static final int CODE_L = 0;
    public static final int CODE_L0 = 1;
    public static final int CODE_L1 = 85;
    public static final int CODE_L2 = 216;
    public static final int CODE_L3 = 6;
    public static final int CODE_L4 = 21;
    public static final int CODE_M = 1;
    public static final int CODE_M0 = 2;
    public static final int CODE_M1 = 86;
    public static final int CODE_M2 = 217;
    public static final int CODE_M3 = 11;
    public static final int CODE_M4 = -1;
    public static final int CODE_N = 2;
    public static final int CODE_N0 = 3;
    public static final int CODE_N1 = 87;
    public static final int CODE_N2 = 218;
    public static final int CODE_N3 = 12;
    public static final int CODE_N4 = -2;
    public static final int CODE_O = 0;
    public static final int CODE_O0 = 4;
    public static final int CODE_O1 = 91;
    public static final int CODE_O2 = 219;
    public static final int CODE_O3 = 21;
    public static final int CODE_O4 = -1;
    public static final int CODE_P = 1;
    public static final int CODE_P0 = 5;
    public static final int CODE_P1 = 92;
    public static final int CODE_P2 = 220;
    public static final int CODE_P3 = 22;
    public static final int CODE_P4 = -1;
    public static final int CODE_Q = 2;
    public static final int CODE_Q0 = 1;
    public static final int CODE_Q1 = 93;
    public static final int CODE_Q2 = 221;
    public static final int CODE_Q3 = 23;
    public static final int CODE_Q4 = -1;
    public static final int CODE_R = 0;
    public static final int CODE_R0 = 2;
    public static final int CODE_R1 = 94;
    public static final int CODE_R2 = 222;
    public static final int CODE_R3 = 24;
    public static final int CODE_R4 = -1;
    public static final int CODE_S = 1;
    public static final int CODE_S0 = 3;
    public static final int CODE_S1 = 95;
    public static final int CODE_S2 = 223;
    public static final int CODE_S3 = 101;
    public static final int CODE_S4 = -1;
    public static final int CODE_T = 2;
    public static final int CODE_T0 = 4;
    public static final int CODE_T1 = 100;
    public static final int CODE_T2 = 224;
    public static final int CODE_T3 = 102;
    public static final int CODE_T4 = 11;
    public static final int CODE_U = 3;
    public static final int CODE_U0 = 5;
    public static final int CODE_U1 = 101;
    public static final int CODE_U2 = 225;
    public static final int CODE_U3 = 111;
    public static final int CODE_U4 = 12;
    public static final int CODE_V = 0;
    public static final int CODE_V0 = 6;
    public static final int CODE_V1 = 102;
    public static final int CODE_V2 = 226;
    public static final int CODE_V3 = 112;
    public static final int CODE_V4 = 21;
    public static final int CODE_W = 1;
    public static final int CODE_W0 = 7;
    public static final int CODE_W1 = 103;
    public static final int CODE_W2 = 227;
    public static final int CODE_W3 = 121;
    public static final int CODE_W4 = 22;
    public static final int CODE_X = 2;
    public static final int CODE_X0 = 8;
    public static final int CODE_X1 = 104;
    public static final int CODE_X2 = 228;
    public static final int CODE_X3 = 201;
    public static final int CODE_Y = 3;
    public static final int CODE_Y0 = 9;
    public static final int CODE_Y1 = 105;
    public static final int CODE_Y2 = 229;
    public static final int CODE_Y3 = 202;
    public static final int CODE_Z = 0;
    public static final int CODE_Z0 = 10;
    public static final int CODE_Z1 = 111;
    public static final int CODE_Z2 = 230;
    public static final int CODE_Z3 = 211;
    public static final int CODE_a0 = 1;
    public static final int CODE_a1 = 11;
    public static final int CODE_a2 = 112;
    public static final int CODE_a3 = 231;
    /**
     * From CODE_a4 to CODE_z4 the values rise strictly, from 221 up to 713. Comparing two of them
     * therefore gives the same order as their suffix letters.
     */
    public static final int CODE_a4 = 221;
    /**
     * The single-letter lowercase codes are mostly 0 to 3. The exceptions include 1000, 120, 20,
     * 50, 9999, 51, 60 and 61, so code expecting a small range must not assume it.
     */
    public static final int CODE_b = 1000;
    public static final int CODE_b0 = 2;
    public static final int CODE_b1 = 12;
    public static final int CODE_b2 = 113;
    public static final int CODE_b3 = 232;
    public static final int CODE_b4 = 301;
    public static final int CODE_c = 120;
    public static final int CODE_c0 = 3;
    public static final int CODE_c1 = 13;
    public static final int CODE_c2 = 114;
    public static final int CODE_c3 = 233;
    public static final int CODE_c4 = 302;
    public static final int CODE_d = 20;
    /**
     * The 0-suffixed lowercase codes cycle 0 to 3, climb to 4 and 5 at CODE_l0 and CODE_m0, and
     * then jump into the 60s to 80s from CODE_n0 on.
     */
    public static final int CODE_d0 = 0;
    public static final int CODE_d1 = 14;
    public static final int CODE_d2 = 115;
    public static final int CODE_d3 = 234;
    public static final int CODE_d4 = 311;
    public static final int CODE_e = 0;
    public static final int CODE_e0 = 1;
    public static final int CODE_e1 = 15;
    public static final int CODE_e2 = 116;
    public static final int CODE_e3 = 241;
    public static final int CODE_e4 = 312;
    public static final int CODE_f = 1;
    public static final int CODE_f0 = 2;
    public static final int CODE_f1 = 21;
    public static final int CODE_f2 = 117;
    public static final int CODE_f3 = 242;
    public static final int CODE_f4 = 321;
    public static final int CODE_g = 2;
    public static final int CODE_g0 = 3;
    public static final int CODE_g1 = 22;
    public static final int CODE_g2 = 118;
    public static final int CODE_g3 = 243;
    public static final int CODE_g4 = 322;
    public static final int CODE_h = 3;
    public static final int CODE_h0 = 0;
    public static final int CODE_h1 = 23;
    public static final int CODE_h2 = 141;
    public static final int CODE_h3 = 251;
    public static final int CODE_h4 = 401;
    public static final int CODE_i = 0;
    public static final int CODE_i0 = 1;
    public static final int CODE_i1 = 24;
    public static final int CODE_i2 = 142;
    public static final int CODE_i3 = 252;
    public static final int CODE_i4 = 402;
    public static final int CODE_j = 1;
    public static final int CODE_j0 = 2;
    public static final int CODE_j1 = 25;
    public static final int CODE_j2 = 145;
    public static final int CODE_j3 = 253;
    public static final int CODE_j4 = 403;
    public static final int CODE_k = 2;
    public static final int CODE_k0 = 3;
    public static final int CODE_k1 = 26;
    public static final int CODE_k2 = 146;
    public static final int CODE_k3 = 254;
    public static final int CODE_k4 = 404;
    /**
     * CODE_l and CODE_u are both 50 and CODE_v is 51, the same numbers PreferenceDefaults stores
     * as call record sources. That class writes literals rather than these fields, so editing them
     * leaves those preferences unchanged.
     */
    public static final int CODE_l = 50;
    public static final int CODE_l0 = 4;
    public static final int CODE_l1 = 30;
    public static final int CODE_l2 = 147;
    public static final int CODE_l3 = 281;
    public static final int CODE_l4 = 405;
    public static final int CODE_m = 0;
    public static final int CODE_m0 = 5;
    public static final int CODE_m1 = 31;
    public static final int CODE_m2 = 148;
    public static final int CODE_m3 = 282;
    public static final int CODE_m4 = 411;
    public static final int CODE_n = 1;
    /**
     * Duplicate pairs exist here: CODE_n0 and CODE_r0 are both 48, CODE_o0 and CODE_u0 are both
     * 80, and CODE_q0 and CODE_x0 are both 83. Any lookup keyed on these values would collide.
     */
    public static final int CODE_n0 = 48;
    public static final int CODE_n1 = 32;
    public static final int CODE_n2 = 151;
    /**
     * CODE_n3 to CODE_r3 run 2001 to 2005, and CODE_s3 to CODE_w3 run 2011 to 2015. CODE_n3 also
     * equals CODE_I0.
     */
    public static final int CODE_n3 = 2001;
    public static final int CODE_n4 = 501;
    public static final int CODE_o = 0;
    public static final int CODE_o0 = 80;
    public static final int CODE_o1 = 33;
    public static final int CODE_o2 = 152;
    public static final int CODE_o3 = 2002;
    public static final int CODE_o4 = 502;
    public static final int CODE_p = 1;
    public static final int CODE_p0 = 65;
    public static final int CODE_p1 = 34;
    public static final int CODE_p2 = 153;
    public static final int CODE_p3 = 2003;
    public static final int CODE_p4 = 503;
    /**
     * At 9999, this value lies outside every other code range in the class.
     */
    public static final int CODE_q = 9999;
    public static final int CODE_q0 = 83;
    public static final int CODE_q1 = 35;
    public static final int CODE_q2 = 154;
    public static final int CODE_q3 = 2004;
    public static final int CODE_q4 = 511;
    public static final int CODE_r = 0;
    public static final int CODE_r0 = 48;
    public static final int CODE_r1 = 36;
    public static final int CODE_r2 = 155;
    public static final int CODE_r3 = 2005;
    public static final int CODE_r4 = 512;
    public static final int CODE_s = 1;
    public static final int CODE_s0 = 67;
    public static final int CODE_s1 = 41;
    public static final int CODE_s2 = 159;
    public static final int CODE_s3 = 2011;
    public static final int CODE_s4 = 513;
    public static final int CODE_t = 2;
    public static final int CODE_t0 = 73;
    public static final int CODE_t1 = 42;
    public static final int CODE_t2 = 161;
    public static final int CODE_t3 = 2012;
    public static final int CODE_t4 = 601;
    public static final int CODE_u = 50;
    public static final int CODE_u0 = 80;
    public static final int CODE_u1 = 43;
    public static final int CODE_u2 = 162;
    public static final int CODE_u3 = 2013;
    public static final int CODE_u4 = 602;
    public static final int CODE_v = 51;
    public static final int CODE_v0 = 68;
    public static final int CODE_v1 = 44;
    public static final int CODE_v2 = 199;
    public static final int CODE_v3 = 2014;
    public static final int CODE_v4 = 611;
    public static final int CODE_w = 60;
    public static final int CODE_w0 = 86;
    public static final int CODE_w1 = 51;
    public static final int CODE_w2 = 201;
    public static final int CODE_w3 = 2015;
    public static final int CODE_w4 = 701;
    public static final int CODE_x = 61;
    public static final int CODE_x0 = 83;
    public static final int CODE_x1 = 52;
    public static final int CODE_x2 = 202;
    public static final int CODE_x3 = 2041;
    public static final int CODE_x4 = 711;
    public static final int CODE_y = 0;
    public static final int CODE_y0 = 82;
    public static final int CODE_y1 = 53;
    public static final int CODE_y2 = 203;
    public static final int CODE_y3 = 2061;
    public static final int CODE_y4 = 712;
    public static final int CODE_z = 1;
    public static final int CODE_z0 = 66;
    public static final int CODE_z1 = 54;
    public static final int CODE_z2 = 204;
    public static final int CODE_z3 = 2062;
    public static final int CODE_z4 = 713;
    /**
     * String fields with literal values are compile-time constants as well, so callers embed the
     * text itself. Only the fields assigned in the static block are computed at run time.
     */
    public static final String CD_JET_FILE = "zenrilin_cd.jet";
    public static final String DEFAULT_CODE = "00000000";
    /**
     * Kept as a String so the leading zero survives. Written as an int literal, Java would read
     * 0664 as octal and it would equal 436.
     */
    public static final String FILE_MODE = "0664";
    public static final String HARDWARE_AL_FILE = "hardware_al.dat";
    public static final String HARDWARE_AP_FILE = "hardware_ap.dat";
    public static final String HARDWARE_CF_FILE = "hardware_cf.dat";
    /**
     * The two CH names differ only in extension, .da1 and .da2, whereas the other hardware files
     * differ in base name.
     */
    public static final String HARDWARE_CH1_FILE = "hardware_ch.da1";
    public static final String HARDWARE_CH2_FILE = "hardware_ch.da2";
    public static final String HARDWARE_CP_FILE = "hardware_cp.dat";
    public static final String HARDWARE_DL_FILE = "hardware_dl.dat";
    public static final String HARDWARE_IC_FILE = "hardware_ic.dat";
    public static final String HARDWARE_LOGS_ZIP_FILE = "hardware_logs.zip";
    public static final String HARDWARE_NP_FILE = "hardware_np.dat";
    public static final String HARDWARE_RC_FILE = "hardware_rc.dat";
    public static final String HARDWARE_RM_FILE = "hardware_rm.dat";
    public static final String HARDWARE_RP_FILE = "hardware_rp.dat";
    /**
     * The four LG names share the base hardware_lg and differ only by extension.
     */
    public static final String LG_HARDWARE_DATA_FILE = "hardware_lg.dat";
    public static final String LG_HARDWARE_ROTATION_FILE = "hardware_lg.rot";
    public static final String LG_HARDWARE_STATUS_FILE = "hardware_lg.sta";
    public static final String LG_HARDWARE_TEST_FILE = "hardware_lg.tst";
    /**
     * The full file name, with its lib prefix and .so suffix. System.loadLibrary takes the name
     * without these, so this form suits code that handles the file by name.
     */
    public static final String MP3_LAME_LIB_FILE = "libbbmp3lame.so";
    /**
     * Blank final: it has no initializer here and gets its value exactly once in the static block.
     * The same holds for every path field without a literal, and leaving any of them unassigned
     * there would be a compile error.
     */
    public static final String NORMAL_DATA_DIR_PATH;
    public static final String NP_DATA_FILE = "zenrilin_np.dat";
    public static final String RC_JET_FILE = "zenrilin_rc.jet";
    public static final String RECORDER_CONFIG_FILE = "zenrilin_recorder.cfr";
    public static final String SERVER_CONFIG_PATH;
    public static final String REC_DIR_PATH;
    /**
     * Each authority is the package name plus a suffix, rec, tmp or log. These suffixes match the
     * last segment of REC_DIR_PATH, TMP_DIR_PATH and LOG_DIR_PATH respectively.
     */
    public static final String REC_PROVIDER_AUTHORITY = "com.zenrilin.recorder/rec";
    public static final String SERVER_DATA_DIR_PATH;
    /**
     * Absolute literals, unlike the data paths, which the static block assembles from
     * File.separator.
     */
    public static final String SYSTEM_LIB_PATH = "/system/lib";
    public static final String SYSTEM_LIB64_PATH = "/system/lib64";
    public static final String TMP_DIR_PATH;
    public static final String TMP_PROVIDER_AUTHORITY = "com.zenrilin.recorder/tmp";
    public static final String LOG_DIR_PATH;
    /**
     * A plain string with no path or extension, unlike the file names around it.
     */
    public static final String BUILT_IN_FILES_COPIED_KEY = "built-in_files_copied";
    public static final String LOCAL_TMP_DIR_PATH;
    public static final String LOG_PROVIDER_AUTHORITY = "com.zenrilin.recorder/log";

    static {
        // On Android File.separator is "/", so NORMAL_DATA_DIR_PATH becomes
        // "/data/data/com.zenrilin.recorder/files/BBRecNormal". Only the first two separators
        // come from File.separator; the rest are literal slashes.
        String str = File.separator;
        NORMAL_DATA_DIR_PATH = str + "data" + str + "data/com.zenrilin.recorder/files/BBRecNormal";
        SERVER_DATA_DIR_PATH = str + "data" + str + "data/com.zenrilin.recorder/files/BBRecServer";
        // Resolves to "/data/local/tmp", which lies outside the app's own package directory,
        // unlike every other path built here.
        LOCAL_TMP_DIR_PATH = str + "data" + str + "local/tmp";
        // REC, LOG and TMP sit directly under the package directory, beside files rather than
        // inside it. For example, REC_DIR_PATH is "/data/data/com.zenrilin.recorder/rec".
        REC_DIR_PATH = str + "data" + str + "data/com.zenrilin.recorder/rec";
        LOG_DIR_PATH = str + "data" + str + "data/com.zenrilin.recorder/log";
        TMP_DIR_PATH = str + "data" + str + "data/com.zenrilin.recorder/tmp";
        // Must stay after the SERVER_DATA_DIR_PATH assignment. Reading that blank final before it
        // is assigned is a compile error. Result:
        // "/data/data/com.zenrilin.recorder/files/BBRecServer/bbrecserver.cfg".
        SERVER_CONFIG_PATH = SERVER_DATA_DIR_PATH + str + "bbrecserver.cfg";
    }
}
