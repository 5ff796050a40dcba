/*
 * Shows consumer accounts in a RecyclerView, one row per account with an issuer logo, the account
 * type text, the last four digits, a default marker and an optional arrow. Callers change the list
 * through addAccounts, removeAccount and clearAccounts, and each one edits the backing list and
 * then sends the matching RecyclerView notification so only the affected rows update.
 * onCreateViewHolder keeps the parent's Context, which onBindViewHolder later uses to load logos,
 * so binding relies on a holder having been created first. Clicks and long clicks on a row go to
 * the AccountActionListener given at construction.
 */
package com.bralavan.consumersdk.views.payment.accounts.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bralavan.ccconsumersdk.R;
import com.bralavan.consumersdk.domain.CCConsumerAccount;

import java.util.ArrayList;
import java.util.List;

public final class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.AccountViewHolder> {

    /**
     * Receives row clicks; it is fixed for the adapter's lifetime and wired into the row on every
     * bind.
     */
    private final AccountActionListener listener;
    /**
     * Backing list in display order; bind positions index straight into it, so every change must
     * be followed by a notify call.
     */
    private List<CCConsumerAccount> accounts = new ArrayList<>();
    /**
     * Taken from the parent in onCreateViewHolder and used by onBindViewHolder to load logo
     * drawables; null until the first holder is created.
     */
    private Context context;

    /**
     * Read on every bind to decide whether the row's trailing arrow is shown.
     */
    private boolean showArrows;
    public interface AccountActionListener {
        void onAccountClicked(@NonNull CCConsumerAccount account);

        void onAccountLongClicked(@NonNull CCConsumerAccount account);
    }

    public AccountListAdapter(@NonNull AccountActionListener listener, boolean showArrows) {
        this.listener = listener;
        this.showArrows = showArrows;
    }

    public boolean isShowArrows() {
        return showArrows;
    }

    public void setShowArrows(boolean showArrows) {
        this.showArrows = showArrows;
        // Only the flag changed, so all current rows are marked changed to rebind them with the
        // new arrow visibility.
        this.notifyItemRangeChanged(0, accounts.size());
    }

    @NonNull
    @Override
    public AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.account_list_item, parent, false);
        context = parent.getContext();
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountViewHolder holder, int position) {
        CCConsumerAccount account = this.accounts.get(position);
        // Listeners are rebound on every bind because a recycled holder may have shown a different
        // account before.
        holder.bind(account, listener);

        Drawable cardLogo = null;

        // ISSUER_NONE and ISSUER_OTHER get a transparent drawable, so a recycled row's earlier
        // logo is replaced by an empty image.
        switch (account.getAccountType()) {
            case ISSUER_VISA:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_visa);
                break;
            case ISSUER_MASTERCARD:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_mastercard);
                break;
            case ISSUER_AMEX:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_amex);
                break;
            case ISSUER_DINERS:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_diners_club);
                break;
            case ISSUER_MAESTRO:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_maestro);
                break;
            case ISSUER_JCB:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_jcb);
                break;
            case ISSUER_DISCOVER:
                cardLogo = ContextCompat.getDrawable(context, R.drawable.ic_card_color_discover);
                break;
            case ISSUER_NONE:
            case ISSUER_OTHER:
                cardLogo = new ColorDrawable(Color.TRANSPARENT);
                break;
        }

        holder.cardTypeImage.setImageDrawable(cardLogo);
        holder.accountTypeText.setText(account.getAccountType().toString());
        holder.lastFourText.setText(account.getLast4());
        // Both branches set visibility explicitly because holders are reused; GONE also removes
        // the label's space from the row.
        if (account.isDefaultAccount()) {
            holder.defaultText.setVisibility(View.VISIBLE);
        } else {
            holder.defaultText.setVisibility(View.GONE);
        }

        if (showArrows) {
            holder.arrowImage.setVisibility(View.VISIBLE);
        } else {
            holder.arrowImage.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return this.accounts.size();
    }

    public void addAccounts(ArrayList<CCConsumerAccount> accounts) {
        this.accounts.addAll(accounts);
        // The start index is the old size: with 3 accounts already shown and 2 added, the size
        // becomes 5 and rows 3 and 4 are reported inserted.
        notifyItemRangeInserted(this.accounts.size() - accounts.size(), accounts.size());
    }

    public void removeAccount(CCConsumerAccount account) {
        // The index must be read before removal, since afterwards the account is no longer in the
        // list; the following rows are then marked changed so they rebind at their new positions.
        int index = this.accounts.indexOf(account);
        this.accounts.remove(account);
        notifyItemRemoved(index);
        notifyItemRangeChanged(index, this.accounts.size());
    }

    public void clearAccounts() {
        // The count is taken before clearing, because afterwards the size is 0 and the removal
        // range would be empty.
        int count = accounts.size();
        accounts.clear();
        notifyItemRangeRemoved(0, count);
    }

    /**
     * Looks up the row's child views once, so binding doesn't repeat findViewById calls.
     */
    public static class AccountViewHolder extends RecyclerView.ViewHolder {

        private ImageView cardTypeImage;
        private TextView accountTypeText;
        private TextView lastFourText;
        private TextView defaultText;
        private ImageView arrowImage;

        private AccountViewHolder(@NonNull View itemView) {
            super(itemView);
            cardTypeImage = itemView.findViewById(R.id.image_view_card_type);
            arrowImage = itemView.findViewById(R.id.image_view_arrow);
            accountTypeText = itemView.findViewById(R.id.text_view_account_type);
            lastFourText = itemView.findViewById(R.id.text_view_account_last_four);
            defaultText = itemView.findViewById(R.id.text_view_account_default);
        }

        /**
         * Replaces any earlier listeners on the row with ones tied to this account; returning true
         * from the long click consumes it, so no ordinary click follows.
         */
        private void bind(final CCConsumerAccount account, final AccountActionListener listener) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onAccountClicked(account);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onAccountLongClicked(account);
                    return true;
                }
            });
        }
    }
}
