/*
 * A numeric keypad view that, once its child buttons are inflated, attaches one shared click
 * listener to each of them. That listener turns the clicked button's id into an integer code and
 * forwards it to an optional KeypadListener. Digits report their own value, while back and done
 * report codes above 9, so a receiver can tell them apart by range. Clicks that arrive before
 * setKeyPadListener is called are dropped.
 */
package photo.pdf.maker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import photo.pdf.maker.R;

public class KeyPad extends LinearLayout {

    /**
     * Null until setKeyPadListener is called; clicks are ignored while it is null.
     */
    KeypadListener mKeypadListener;
    /**
     * Holds the twelve keypad buttons in lookup order and is used only to attach the click
     * listener.
     */
    ArrayList<View> mButtons = new ArrayList<>();

    public KeyPad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyPadListener(KeypadListener kpl){
        mKeypadListener = kpl;
    }

    @Override
    protected void onFinishInflate() {
        // Lookups happen here rather than in the constructor because the child views exist only
        // once inflation has finished.
        super.onFinishInflate();
        mButtons.add(findViewById(R.id.one));
        mButtons.add(findViewById(R.id.two));
        mButtons.add(findViewById(R.id.three));
        mButtons.add(findViewById(R.id.four));
        mButtons.add(findViewById(R.id.five));
        mButtons.add(findViewById(R.id.six));
        mButtons.add(findViewById(R.id.seven));
        mButtons.add(findViewById(R.id.eight));
        mButtons.add(findViewById(R.id.nine));
        mButtons.add(findViewById(R.id.zero));
        mButtons.add(findViewById(R.id.back));
        mButtons.add(findViewById(R.id.done));
        for(View view: mButtons){
            view.setOnClickListener(mClickListener);
        }
    }

    View.OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Zero has no case below, so the zero button reports this default of 0, as would any
            // view id not listed.
            int key = 0;
            switch (view.getId()){
                case R.id.back:
                    // code reported for the back key
                    key = 99;
                    break;
                case R.id.one:
                    key = 1;
                    break;
                case R.id.two:
                    key = 2;
                    break;
                case R.id.three:
                    key = 3;
                    break;
                case R.id.four:
                    key = 4;
                    break;
                case R.id.five:
                    key = 5;
                    break;
                case R.id.six:
                    key = 6;
                    break;
                case R.id.seven:
                    key = 7;
                    break;
                case R.id.eight:
                    key = 8;
                    break;
                case R.id.nine:
                    key = 9;
                    break;
                case R.id.done:
                    // code reported for the done key
                    key = 100;
                    break;
            }
            if(mKeypadListener != null){
                mKeypadListener.onKeyDown(key);
            }
        }
    };

    /**
     * Receives one call per click: 0 to 9 for digits, 99 for back and 100 for done.
     */
    public interface KeypadListener{
        public void onKeyDown(int key);
    }
}
