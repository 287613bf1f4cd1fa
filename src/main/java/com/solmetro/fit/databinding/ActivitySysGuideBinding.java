/*
 * Binds the activity_sys_guide layout, whose ConstraintLayout root is exposed both through getRoot
 * and as the public main field, plus one required switch. Inflation routes through bind, which
 * throws naming switch_com if that child is absent.
 */
package com.solmetro.fit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solmetro.fit.R;

public final class ActivitySysGuideBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout main;
    @NonNull
    private final ConstraintLayout rootView;
    @NonNull
    public final SwitchCompat switchCom;

    @NonNull
    public static ActivitySysGuideBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivitySysGuideBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the inflater can build fitting layout params; the explicit
        // addView below decides whether the view is attached.
        View root = inflater.inflate(R.layout.activity_sys_guide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivitySysGuideBinding bind(@NonNull View rootView) {
        // The root is cast before any lookup, so a root of another type throws ClassCastException
        // even when the switch exists.
        ConstraintLayout main = (ConstraintLayout) rootView;
        int id = R.id.switch_com;
        SwitchCompat switchCom = ViewBindings.findChildViewById(rootView, id);
        if (switchCom != null) {
            // The root is passed twice: first as the value getRoot returns, then as main.
            return new ActivitySysGuideBinding(main, main, switchCom);
        }
        // Reached only when switch_com is missing, since it is the sole child looked up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    private ActivitySysGuideBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout main, @NonNull SwitchCompat switchCom) {
        this.rootView = rootView;
        this.main = main;
        this.switchCom = switchCom;
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public ConstraintLayout getRoot() {
        return this.rootView;
    }
}
