/*
 * Bundles an activity result's request code, result code and returned Intent as public mutable
 * fields.
 */
package com.renroto.goosebumps.inapputils;

import android.content.Intent;

class DelayedActivityResult {
    public int requestCode;
    public int resultCode;
    public Intent data;
}
