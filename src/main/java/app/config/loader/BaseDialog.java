/*
 * Builds a modal overlay dialog from one of two layouts, with optional title, HTML body and two
 * buttons, and handles its dismissal. The constructor sets up the inflated view, the enter and
 * exit animations, the buttons, the title and the body. Only then does it call buildContent, so a
 * subclass can add its own views on top of a finished base. dismiss clears the activity's overlay
 * flags, starts the exit animations and removes the views. pendingAction is posted to the UI
 * thread when the exit scale animation ends.
 */
package app.config.loader;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selnemex.forel.skumbria.CustomApplication;
import com.selnemex.forel.skumbria.MusicMainActivity;
import com.selnemex.forel.skumbria.R;

/**
 * Base class for dialog.
 *
 */
public class BaseDialog {
    public MusicMainActivity activity;
    /**
     * Only set to false here; subclasses set it to true when they cannot build their content.
     */
    public boolean disabled;
    public LinearLayout backdrop;
    public View dialogView;
    public RelativeLayout dataHolder;
    public RelativeLayout mainFrame;
    public Animation enterScaleAnim;
    public DisplayMetrics displayMetrics;
    public Animation enterFadeAnim;
    public Animation exitScaleAnim;
    public Animation exitFadeAnim;
    public View closeButton;
    /**
     * Null unless the constructor got a non-null buttonTextRes; index 0 is the left button and 1
     * the right, and setButtonListeners relies on that order.
     */
    public Button[] buttons;
    /**
     * SIZE_WRAP_CONTENT selects the dynamic-size layout; any other value selects the fixed-size
     * layout.
     */
    public int sizeMode;
    /**
     * Set this before dismiss() to defer work until the exit scale animation ends; it runs once on
     * the UI thread and is then cleared.
     */
    public Runnable pendingAction = null;

    public CustomApplication app;

    /**
     * Same value as ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    static final int SIZE_WRAP_CONTENT = -2;

    /**
     * Passing null for buttonTextRes, title or content leaves that part unset or hidden.
     * buildContent runs last, so an override can rely on dialogView, dataHolder and buttons
     * already existing.
     */
    public BaseDialog( MusicMainActivity activity , int[] buttonTextRes, String title, String content, int sizeMode ) {
        disabled = false;
        app = CustomApplication.instance;

        this.activity = activity;
        this.sizeMode = sizeMode;
        this.displayMetrics = activity.getResources().getDisplayMetrics();

        mainFrame = (RelativeLayout) activity.findViewById(R.id.main_frame );
        backdrop = new LinearLayout(activity);
        // A clickable backdrop consumes touches, so taps do not fall through to the views beneath
        // it.
        backdrop.setClickable(true);

        // Inflate root view.
        Resources res = activity.getResources();
        // mainFrame supplies layout params only; attachToRoot is false, so this call does not add
        // the view to mainFrame.
        dialogView = LayoutInflater.from(activity).inflate(
            res.getLayout( sizeMode == SIZE_WRAP_CONTENT ?
                R.layout.invenio_dialog_dynamic_size : R.layout.invenio_dialog_fixed_size ), mainFrame, false );
        // setElevation exists only from API 21, hence the version check; the value is in pixels.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
            dialogView.setElevation( 20 );

        dataHolder = (RelativeLayout) dialogView.findViewById( R.id.dialog_data_view_holder );

        // Grows from zero to full size around the view's centre in 400 ms, while the matching fade
        // takes 600 ms and so ends later.
        enterScaleAnim = new ScaleAnimation(0.0f, 1.f, 0.0f, 1.f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        enterScaleAnim.setDuration(400);
        enterFadeAnim = new AlphaAnimation(0.0f, 1.0f);
        enterFadeAnim.setDuration( 600 );
        exitScaleAnim = new ScaleAnimation(1.f, 0.0f, 1.f, 0.0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        exitScaleAnim.setDuration(400);

        // This listener is what makes pendingAction wait for the exit animation; clearing it after
        // posting stops a second run if the animation ends again.
        exitScaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart (Animation animation) { }
            @Override public void onAnimationEnd   (Animation animation) {
                if( pendingAction != null ) {
                    activity.runOnUiThread( pendingAction );
                    pendingAction = null;
                }
            }
            @Override public void onAnimationRepeat(Animation animation) { }
        } );

        exitFadeAnim = new AlphaAnimation(1.0f, 0.0f);
        exitFadeAnim.setDuration(600);

        // Find the close view by id and set dismiss behavior
        closeButton = dialogView.findViewById(R.id.close_dialog );
        // Layouts without a close_dialog view simply get no close handler.
        if( closeButton != null )
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    dismiss();
                }
            });
        // Only whether buttonTextRes is null matters here; the labels always come from the same
        // two string resources, right button then left.
        if( buttonTextRes != null ) {
            buttons = new Button[ 2 ];
            buttons[0]     = (Button) dialogView.findViewById(R.id.left_dialog_button );
            buttons[1]     = (Button) dialogView.findViewById( R.id.right_dialog_button );
            RelativeLayout buttonsHolder = (RelativeLayout) dialogView.findViewById(R.id.videobuttonslayout );
            buttonsHolder.setVisibility( View.VISIBLE );
            buttons[1].setText( app.getLocalizedString(R.string.tuto_obkn ) );
            buttons[0].setText( app.getLocalizedString( R.string.neulccaottnb_) );
            buttons[0].setTextColor( ContextCompat.getColor( this.activity, R.color.colorAccent ) );
            buttons[1].setTextColor( ContextCompat.getColor( this.activity, R.color.colorAccent ) );

        }
        // If provide set title.
        if( title != null ) {
            TextView titleView = (TextView) dialogView.findViewById(R.id.dialog_title_text );
            titleView.setTypeface( null, Typeface.BOLD );
            // getTextSize returns pixels, so the unit must be PX; for example, 42 px becomes 46
            // px.
            titleView.setTextSize( TypedValue.COMPLEX_UNIT_PX, titleView.getTextSize() + 4 );
            titleView.setText( title );
            titleView.setVisibility( View.VISIBLE );
            titleView.setTextColor( ContextCompat.getColor( this.activity, android.R.color.black) );
        }
        else if( dialogView != null ) {
            // With no title, the whole title area is hidden so it takes no space; a layout without
            // that area is tolerated.
            RelativeLayout titleHolder = (RelativeLayout) dialogView.findViewById(R.id.dialog_title );

            if( titleHolder != null )
                titleHolder.setVisibility( View.GONE );
        }

        if( content != null ) {
            // fromHtml turns the markup into styled spans, and LinkMovementMethod below makes any
            // links in them tappable.
            Spanned linkedText = Html.fromHtml( content );
            TextView dialogBody = new TextView( activity );
            dialogBody.setMovementMethod( LinkMovementMethod.getInstance() );
            dialogBody.setText( linkedText );
            dialogBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 );
            ScrollView container = null;

            // The length counts raw characters, markup included: 401 characters go into a
            // ScrollView, while 400 are placed directly in dataHolder.
            if( content.length() > 400 ) {
                container = new ScrollView( activity );
                dialogBody.setLayoutParams( new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
                dialogBody.setGravity( Gravity.CENTER_HORIZONTAL );
                container.addView( dialogBody );
            }
            if( container == null ) {
                RelativeLayout.LayoutParams bodyTextParams =
                        new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
                // Fifty pixels, not dp, so the visual margin varies with screen density.
                bodyTextParams.leftMargin = 50;
                dialogBody.setLayoutParams( bodyTextParams );
                dialogBody.setGravity( Gravity.CENTER_VERTICAL );
                dataHolder.addView( dialogBody );
            }
            else
                dataHolder.addView( container );

            // dataHolder is shown here only when content was given; otherwise a subclass must show
            // it itself.
            dataHolder.setVisibility( View.VISIBLE );
        }

        // Runs before the subclass constructor body and field initializers, so fields set here
        // survive only if the subclass declares them without initializers.
        buildContent(activity);
    }

    /**
     * The base version always throws, and the base constructor calls it, so every subclass must
     * override it.
     */
    public void buildContent(MusicMainActivity activity) {
        throw new NullPointerException();
    }

    public void dismiss() {
        activity.overlayController = null;
        activity.overlayShown = false;
        dialogView.startAnimation( this.exitScaleAnim );

        // The backdrop fade is only started when activity.totalMemory is above 840000000.
        if( activity.totalMemory > 840000000L )
            backdrop.startAnimation( exitFadeAnim );

        // Both views are removed right after their animations start; pendingAction still waits for
        // exitScaleAnim's end callback.
        mainFrame.removeView( dialogView );
        mainFrame.removeView(backdrop);
    }

    /**
     * A null left listener falls back to dismiss(); a null right listener leaves the right button
     * untouched. Without buttons, this does nothing.
     */
    public void setButtonListeners( View.OnClickListener leftListener, View.OnClickListener rightListener ) {
        if( buttons != null ) {
            if( leftListener != null )
                buttons[0].setOnClickListener( leftListener );
            else
                buttons[0].setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            if( rightListener != null )
                buttons[1].setOnClickListener( rightListener );
        }
    }
}
