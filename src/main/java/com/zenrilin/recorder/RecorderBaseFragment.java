/*
 * Empty subclass of ActionBarFragmentActivity that adds no members of its own.
 */
package com.zenrilin.recorder;

public class RecorderBaseFragment extends ActionBarFragmentActivity {

}
