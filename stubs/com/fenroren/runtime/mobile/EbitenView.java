// Stand-in for the game runtime's view (Go + Ebiten, bound by ebitenmobile): an engine, not rebuilt.
// It draws nothing and runs no game loop.
package com.fenroren.runtime.mobile;

import android.content.Context;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
    public EbitenView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void resumeGame() {
    }

    protected void onErrorOnGameUpdate(Exception e) {
    }
}
