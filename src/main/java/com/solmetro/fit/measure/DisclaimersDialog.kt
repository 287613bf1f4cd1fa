/*
 * Shows the disclaimers layout as a full-width bottom sheet that opens fully expanded on a
 * transparent container; the confirm and cancel buttons both just dismiss it.
 */
package com.solmetro.fit.measure

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import com.solmetro.fit.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import android.widget.TextView

class DisclaimersDialog(context: Context) : BottomSheetDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.layout_disclaimers)

        // set width to full screen
        window?.attributes = window?.attributes?.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        // This is the sheet container created by BottomSheetDialog; the !! throws if it is absent
        // after setContentView.
        val bottomSheet = findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)!!

        bottomSheet.setBackgroundColor(android.graphics.Color.TRANSPARENT)

        BottomSheetBehavior.from(bottomSheet).apply {
            // Opens fully expanded instead of at the default peek height.
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        val btnGetIt = findViewById<AppCompatButton>(R.id.btn_get_it)

        val btnCancel = findViewById<TextView>(R.id.btn_cancel)

        // With ?., a layout lacking these ids gets no listener rather than throwing.
        btnGetIt?.setOnClickListener {
            dismiss()
        }

        btnCancel?.setOnClickListener {
            dismiss()
        }
    }
}
