/*
 * A full-width dialog that shows a promo's details, expiry and description over a blurred picture
 * of the activity behind it. newInstance packs every option into the arguments bundle, and each
 * lifecycle step reads them back. onCreateDialog sets cancelability, onCreateView fills the texts
 * and close actions, and onStart sizes the window and sets the blurred bitmap as its background.
 * The blur is a down-scaled snapshot put through a horizontal and then a vertical box blur, run on
 * the main thread each time the dialog starts.
 */
package com.mivalio.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.mivalio.R
import com.mivalio.utility.DateUtils
import com.mivalio.utility.Log
import com.mivalio.utility.Utils

/**
 * Shows a promo's details over a blurred copy of the screen behind it.
 */
class BlurrDialogFragment : DialogFragment() {

    /**
     * Argument keys for the bundle built in newInstance; they only need to be unique within it.
     */
    companion object {
        private const val BLUR_RADIUS = "blur_radius"
        private const val DOWN_SCALE_FACTOR = "down_scale_factor"
        private const val DIMMING = "dimming"
        private const val DEBUG = "debug"
        private const val BLUR_ACTION_BAR = "blur_action_bar"
        private const val FULL_SCREEN = "full_screen"
        private const val CANCELABLE = "cancelable"
        private const val DETAILS = "details"
        private const val EXPIRY = "expiry"
        private const val DESCRIPTION = "description"

        @JvmStatic
        fun newInstance(blurRadius: Int, downScaleFactor: Float, dimming: Boolean, debug: Boolean, blurActionBar: Boolean,
                        fullScreen: Boolean, cancelable: Boolean, details: String?, expiry: String?, description: String?): BlurrDialogFragment {
            val fragment = BlurrDialogFragment()
            // The options live in the arguments rather than in fields, so they come back when the
            // fragment is recreated.
            fragment.arguments = Bundle().apply {
                putInt(BLUR_RADIUS, blurRadius)
                putFloat(DOWN_SCALE_FACTOR, downScaleFactor)
                putBoolean(DIMMING, dimming)
                putBoolean(DEBUG, debug)
                putBoolean(BLUR_ACTION_BAR, blurActionBar)
                putBoolean(FULL_SCREEN, fullScreen)
                putBoolean(CANCELABLE, cancelable)
                putString(DETAILS, details)
                putString(EXPIRY, expiry)
                putString(DESCRIPTION, description)
            }
            return fragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity(), android.R.style.Theme_Translucent_NoTitleBar)
        // Set here, where the arguments are first read, so that onCreateView can rely on
        // isCancelable for the background tap.
        isCancelable = requireArguments().getBoolean(CANCELABLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val view = inflater.inflate(R.layout.screen_promo_details, container, false)
        view.findViewById<TextView>(R.id.tvPromoDetails).text = Utils.assign(args.getString(DETAILS))
        val expiry = args.getString(EXPIRY)
        val tvPromoExpiry = view.findViewById<TextView>(R.id.tvPromoExpiry)
        // The expiry line is hidden when no expiry is given.
        tvPromoExpiry.visibility = if (Utils.isEmpty(expiry)) View.GONE else View.VISIBLE
        // The pattern gives the day, short month name and year, then a 12-hour time with an AM/PM
        // marker.
        tvPromoExpiry.text = getString(R.string.promo_details_valid_till, DateUtils.getInstance().parseDateAs(expiry, "dd MMM yyyy, hh:mm a"))
        view.findViewById<TextView>(R.id.tvPromoDescription).text = Utils.fromHtml(Utils.assign(args.getString(DESCRIPTION)))
        Utils.setOnClickListener(View.OnClickListener { dismiss() }, view.findViewById(R.id.ibPromoClose), view.findViewById(R.id.btnPromoDone))
        if (isCancelable) {
            // Tapping the background closes the dialog only when it is cancelable; the close and
            // done buttons always close it.
            view.findViewById<View>(R.id.flPromoBackground).setOnClickListener { dismiss() }
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        val args = requireArguments()
        // With no dialog window there is nothing to size or decorate.
        val window = dialog?.window ?: return
        // The width always fills the screen; the height fills it only with the full-screen option.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                if (args.getBoolean(FULL_SCREEN)) WindowManager.LayoutParams.MATCH_PARENT else WindowManager.LayoutParams.WRAP_CONTENT)
        val started = System.currentTimeMillis()
        val background = blurScreen(args.getInt(BLUR_RADIUS), args.getFloat(DOWN_SCALE_FACTOR), args.getBoolean(BLUR_ACTION_BAR))
        if (background != null) {
            if (args.getBoolean(DIMMING)) {
                // Darkens the blurred copy with black at alpha 100 of 255, about 39 percent,
                // painted straight onto the bitmap.
                Canvas(background).drawColor(Color.argb(100, 0, 0, 0))
            }
            window.setBackgroundDrawable(BitmapDrawable(resources, background))
        }
        if (args.getBoolean(DEBUG)) {
            Log.d(BlurrDialogFragment::class.java.simpleName, "Blur took ${System.currentTimeMillis() - started} ms")
        }
    }

    /**
     * Draws the activity, with or without its action bar, into a bitmap scaled down by the factor
     * and blurs it with a box blur of the radius.
     */
    private fun blurScreen(radius: Int, downScaleFactor: Float, blurActionBar: Boolean): Bitmap? {
        val window = activity?.window ?: return null
        // The decor view includes the action bar; the content view starts below it.
        val source: View = if (blurActionBar) window.decorView else window.decorView.findViewById(android.R.id.content)
        // With a factor of 4, a 1080 by 1920 view gives a 270 by 480 bitmap, so the blur works on
        // a sixteenth of the pixels.
        val width = (source.width / downScaleFactor).toInt()
        val height = (source.height / downScaleFactor).toInt()
        // A view not yet laid out, or a factor large enough to round a side down to 0, gives no
        // background.
        if (width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scaling by the inverse factor makes the full-size drawing of the view fit the small
        // bitmap.
        canvas.scale(1 / downScaleFactor, 1 / downScaleFactor)
        source.draw(canvas)
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // A horizontal pass followed by a vertical one averages a square of side 2 * radius + 1;
        // each pass costs time linear in the radius per pixel.
        boxBlur(pixels, width, height, radius, true)
        boxBlur(pixels, width, height, radius, false)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }

    /**
     * Replaces each pixel, channel by channel, with the mean of its neighbours within radius along
     * one row, or along one column when horizontal is false. Each line is copied first, so the
     * means use only values from before this pass. At the edges the window is clipped: with radius
     * 2 the first pixel averages indices 0 to 2, so n is 3.
     */
    private fun boxBlur(pixels: IntArray, width: Int, height: Int, radius: Int, horizontal: Boolean) {
        val lines = if (horizontal) height else width
        val length = if (horizontal) width else height
        val line = IntArray(length)
        for (l in 0 until lines) {
            for (i in 0 until length) line[i] = pixels[if (horizontal) l * width + i else i * width + l]
            for (i in 0 until length) {
                var a = 0; var r = 0; var g = 0; var b = 0
                val from = maxOf(0, i - radius)
                val to = minOf(length - 1, i + radius)
                for (k in from..to) {
                    val c = line[k]
                    a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c)
                }
                val n = to - from + 1
                // Integer division truncates each mean, so two pixels with red 255 and 0 give 127.
                pixels[if (horizontal) l * width + i else i * width + l] = Color.argb(a / n, r / n, g / n, b / n)
            }
        }
    }
}
