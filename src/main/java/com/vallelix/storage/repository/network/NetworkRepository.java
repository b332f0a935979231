package com.vallelix.storage.repository.network;

import com.vallelix.model.LegalNotice;
import com.vallelix.model.PrivacyStatement;

/** Callback-style legal documents of a network; results arrive on the main thread. */
public interface NetworkRepository {
    /** Accepts that version; success brings the statement now in force. */
    void acceptPrivacyStatement(String networkEid, String version, PrivacyStatementListener listener, ErrorListener errorListener);

    void getCurrentLegalNotice(String networkEid, SuccessListener<LegalNotice> listener, ErrorListener errorListener);

    void getCurrentPrivacyStatement(String networkEid, SuccessListener<PrivacyStatement> listener, ErrorListener errorListener);

    interface PrivacyStatementListener {
        void onSuccess(PrivacyStatement statement);
    }

    interface SuccessListener<T> {
        void onSuccess(T result);
    }

    interface ErrorListener {
        void onFailure(Throwable error);
    }
}
