package com.peltabex.mediation.gdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.util.PersistentStorage;

public class GdprManager {
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final PersistentStorage mPersistentStorage;

    @NonNull
    private GdprState gdprState;

    /**
     * This interface is used to notify the caller that the gdpr state has changed
     */
    public interface GdprStateChangeListener {
        void onGdprStateChanged(@NonNull GdprState gdprState);
    }

    @NonNull
    private GdprStateChangeListener mStateChangeListener;

    public GdprManager(@NonNull FuseSDKListener listener,
                       @NonNull PersistentStorage storage,
                       @NonNull GdprStateChangeListener gdprStateChangeListener,
                       @Nullable GdprState defaultState) {
        mListener = listener;
        mPersistentStorage = storage;
        mStateChangeListener = gdprStateChangeListener;

        // The stored value is read with Undefined as its fallback, so a missing or non-numeric
        // entry yields Undefined; fromValue may still return null for an unknown number.
        int storedIntState = mPersistentStorage.getInt(PersistentStorage.GDPR_STATE, GdprState.Undefined.getValue());
        GdprState storedState = GdprState.fromValue(storedIntState);
        // An explicit default always wins over the stored state; the stored state is used only
        // when no default is passed.
        if (defaultState == null) {
            if (storedState != null) {
                defaultState = storedState;
            } else {
                defaultState = GdprState.Undefined;
            }
        }
        // Goes through setGdprState, so the initial state is written back to storage, and a
        // pending-consent state asks for consent at construction.
        setGdprState(defaultState);
    }

    /**
     * Set the gdpr state to the supplied state with no validation
     *
     * @param gdprState the state to set.
     */
    public void setGdprState(@NonNull GdprState gdprState) {
        // The field is null before the first call, so the constructor's call always counts as a
        // change and notifies the state listener.
        boolean stateChanged = this.gdprState != gdprState;
        this.gdprState = gdprState;

        // Persisted on every call, even when the state is unchanged.
        mPersistentStorage.setValue(PersistentStorage.GDPR_STATE, this.gdprState.getValue());

        // Consent is requested on every call that sets pending consent, not only on a transition
        // into it.
        if (this.gdprState == GdprState.GDPR_PENDING_CONSENT) {
            mListener.requestGDPRConsent();
        }

        if (stateChanged) {
            mStateChangeListener.onGdprStateChanged(gdprState);
        }
    }

    /**
     * Set state with validation
     *
     * @param gdprState The state that we want to set
     * @return true if the current state equals the requested one or the transition was allowed and applied
     */
    public boolean validateAndSetGdprState(@Nullable GdprState gdprState) {
        boolean retVal = true;
        // An equal request returns true without calling setGdprState, so no storage write, consent
        // request or listener call happens.
        if (this.gdprState != gdprState) {
            if (gdprState == null || gdprState == GdprState.Undefined) {
                retVal = false;
            } else if (this.gdprState == GdprState.GDPR_PENDING_CONSENT
                    && gdprState != GdprState.GDPR_CONSENT_WITHDRAWN
                    && gdprState != GdprState.GDPR_CONSENT_GIVEN) {
                retVal = false;
            } else if (this.gdprState == GdprState.GDPR_CONSENT_WITHDRAWN
                    && gdprState != GdprState.GDPR_CONSENT_GIVEN
                    || this.gdprState == GdprState.GDPR_CONSENT_GIVEN
                    && gdprState != GdprState.GDPR_CONSENT_WITHDRAWN) {
                retVal = false;
            } else {
                setGdprState(gdprState);
            }
        }
        return retVal;
    }

    @NonNull
    public GdprState getGdprState() {
        return gdprState;
    }
}
