package com.mivorio.dev781143.app1014554;

import android.widget.Toast;

final class Audio574599FetchFailedCallback implements Runnable
{
    final Audio574599 this$0;
    
    Audio574599FetchFailedCallback(final Audio574599 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
