/*
 * Declares callbacks for confirming or cancelling, each passed an int tag.
 */
package com.welmetro;

public interface IDialogDelegate {
    public abstract void dialogOK(int tag);

    public abstract void dialogCancel(int tag);
}
