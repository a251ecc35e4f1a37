/*
 * Builds a centered toast for a pan, tilt, zoom or reset action: makeToast picks, from the action
 * and a boundary code, either a drawable icon layout or a text message layout and hands it to the
 * toast. The two private helpers each inflate a fresh layout into the shared static toastView,
 * which makeToast then reads, so each helper call and that read must happen within the same
 * makeToast call on one thread.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

public class PTZToast extends Toast
{
    /**
     * Shared across all calls; when a case builds nothing (a pan boundaryCase other than 0, 1 or
     * 2), it still holds the view from the previous makeToast call and that view is the one set on
     * the toast.
     */
    private static View toastView = null;

    public PTZToast(Context context)
    {
        super(context);
    }

    private static void showPtzIcon(LayoutInflater inflator, int iconResId)
    {
        // The layout's root view is itself cast to ImageView, so ptz_toast_layout must have an
        // ImageView as its root.
        toastView = inflator.inflate(R.layout.ptz_toast_layout, null);
        ImageView ptzImageView = (ImageView)toastView;
        ptzImageView.setImageResource(iconResId);
    }

    private static void showPtzBoundaryInfo(LayoutInflater inflator, int boundary)
    {
        toastView = inflator.inflate(R.layout.message_pane_toast_layout, null);
        ProgressBar progressBar = (ProgressBar)toastView.findViewById(R.id.message_pane_toast_progress_bar);
        // The message pane layout carries a progress bar, which is hidden because these messages
        // show no progress.
        progressBar.setVisibility(View.GONE);
        TextView ptzTextView = (TextView)toastView.findViewById(R.id.message_pane_toast_text_view);
        // boundary is a string resource id, so setText resolves it to the text from resources.
        ptzTextView.setText(boundary);
    }
    
    public static PTZToast makeToast(Context context, PTZActionType actionType, int duration, int boundaryCase)
    {
        PTZToast result = new PTZToast(context);
        LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (actionType)
        {
        case PTZ_ACTION_LEFT:
            // boundaryCase 0 shows the movement icon, 1 shows the reached-boundary message for
            // that direction, and 2 shows the zoom-in-first message; for example LEFT with 1 shows
            // ptz_reached_left_boundary.
            if (0 == boundaryCase)
            {
                showPtzIcon(inflator, R.drawable.ptz_left);
            }
            else if (1 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_reached_left_boundary);
            }
            else if (2 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
            }
            break;
        case PTZ_ACTION_RIGHT:
            if (0 == boundaryCase)
            {
                showPtzIcon(inflator, R.drawable.ptz_right);
            }
            else if (1 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_reached_right_boundary);
            }
            else if (2 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
            }
            break;
        case PTZ_ACTION_UP:
            if (0 == boundaryCase)
            {
                showPtzIcon(inflator, R.drawable.ptz_up);
            }
            else if (1 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_reached_upper_boundary);
            }
            else if (2 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
            }
            break;
        case PTZ_ACTION_DOWN:
            if (0 == boundaryCase)
            {
                showPtzIcon(inflator, R.drawable.ptz_down);
            }
            else if (1 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_reached_lower_boundary);
            }
            else if (2 == boundaryCase)
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_zoom_in_first);
            }
            break;
        // For zoom, any nonzero boundaryCase, such as 1 or 2, shows the fully-zoomed message
        // instead of the icon.
        case PTZ_ACTION_ZOOM_IN:
            if (0 == boundaryCase)
            {
                showPtzIcon(inflator, R.drawable.ptz_zoom_in);
            }
            else
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_fully_zoomed_in);
            }
            break;
        case PTZ_ACTION_ZOOM_OUT:
            if (0 == boundaryCase)
            {
                showPtzIcon(inflator, R.drawable.ptz_zoom_out);
            }
            else
            {
                showPtzBoundaryInfo(inflator, R.string.ptz_fully_zoomed_out);
            }
            break;
        // Reset ignores boundaryCase and always shows the reset text.
        case PTZ_ACTION_RESET:
            showPtzBoundaryInfo(inflator, R.string.reset_pan_title_text);
            break;
        }

        if (null != toastView)
        {
            result.setView(toastView);
        }
        result.setDuration(duration);
        // Centered with zero offsets whatever the action.
        result.setGravity(Gravity.CENTER, 0, 0);
        return result;
    }
}
