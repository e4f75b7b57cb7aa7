/*
 * Shows the largest version of one ItemImage in the layout's ImageView through Picasso, and passes
 * double-taps on that image to the hosting activity. Assigning `image` runs updateImage through
 * the observable delegate, and onStart runs it again, so an image set before the view existed
 * still gets loaded. The host must implement OnPhotoFragmentInteractionListener, or onAttach
 * throws; the listener is cleared on detach.
 */
package com.elrevia.elrevia

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso
import com.elrevia.elrevia.DataObjects.ItemImage

import kotlin.properties.Delegates

class PhotoFragment : Fragment() {
    /**
     * Every assignment, null included, reruns updateImage; a null image leaves whatever picture is
     * already shown in place.
     */
    var image: ItemImage? by Delegates.observable(null, { _, _, _ ->
        updateImage()
    })
    private var listener: OnPhotoFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_photo, container, false)
    }

    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageView>(R.id.imageView).isClickable = true
        requireView().findViewById<ImageView>(R.id.imageView).isFocusable = true

        // onTouch returns true, which consumes each event, so the detector gets the full down/up
        // sequence it needs to recognise a double tap.
        requireView().findViewById<ImageView>(R.id.imageView).setOnTouchListener(object : View.OnTouchListener {
            //listener code for detecting the double tap.
            var gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // The listener is null after onDetach, so double-taps arriving then are
                    // dropped.
                    this@PhotoFragment.listener?.onDoubleClick()
                    return super.onDoubleTap(e)
                }
            })

            override fun onTouch(view: View?, event: MotionEvent?): Boolean { //listener callback for the double tap that runs the double tap action method.
                gestureDetector.onTouchEvent(event)
                return true
            }
        })

        // This loads an image that was assigned while the view was still null, when the delegate's
        // call did nothing.
        updateImage()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails fast here instead of having
        // double-taps silently ignored.
        if (context is OnPhotoFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnPhotoFragmentInteractionListener {
        fun onDoubleClick()
    }

    fun updateImage() {

        // Does nothing unless the image, the view and the imageView are all present; the
        // placeholder shows while Picasso loads.
        image?.let { image ->
            view?.let { view ->
                view.findViewById<ImageView>(R.id.imageView)?.let {

                    image.largest().let {
                        val uri = Uri.parse(it.url)
                        Picasso.get().load(uri)
                                .placeholder(R.drawable.list_placeholder)
                                .into(requireView().findViewById<ImageView>(R.id.imageView))
                    }

                }}
        }
    }
}
