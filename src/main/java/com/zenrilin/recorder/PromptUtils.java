/*
 * Static helpers for PromptOption: hasSameKind is false if either prompt is null or their kinds
 * differ, and resetDoNotAskAgainPrefs clears both stored flags so either prompt can show again.
 */
package com.zenrilin.recorder;

final public class PromptUtils
{
    static public boolean hasSameKind(PromptOption p1,
                                      PromptOption p2)
    {
        if (p1 == null || p2 == null)
            return false;
        if (p1.getKind() != p2.getKind())
            return false;
        return true;
    }

    static public void resetDoNotAskAgainPrefs()
    {
        (new PromptOption.SilentPrompt()).setDoNotAskAgain(false);
        (new PromptOption.ScopedStoragePrompt()).setDoNotAskAgain(false);
    }
}
