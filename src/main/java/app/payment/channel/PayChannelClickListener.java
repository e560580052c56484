/*
 * Reacts to taps on rows of a ChannelAdapter payment-channel list, where type picks one of five
 * behaviours and position and data name the tapped row and its CardItem. Type 0 passes the item,
 * its position and its selected flag to the adapter's selectListener through submitPayment. Types
 * 1 to 4 first close any open SlidingButtonView, then either show a dialog or move the selection.
 * Moving the selection clears the old row's selected flag, refreshes the old and new rows, stores
 * the new index in adapter.selectedPosition and reports through saveSelectionAndFinish. The
 * adapter fields selectedPosition, channels, recyclerView and openedSlidingView are read and
 * written by every one of these paths.
 */
package app.payment.channel;

import app.pay.card.model.CardItem;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import world.letsgo.booster.android.purchase.paychannel.SlidingButtonView;

public final class PayChannelClickListener implements View.OnClickListener {
    // selects which row action onClick performs
    public final int type;
    /**
     * Adapter position of the row this listener was built for; it is compared with
     * selectedPosition and stored into it.
     */
    public final int position;
    /**
     * The ChannelAdapter whose fields this listener reads and changes; it is cast on each tap.
     */
    public final Object owner;
    /**
     * The CardItem shown in the tapped row.
     */
    public final Object data;

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0: {
                // When no selectListener is set, a type 0 tap does nothing.
                ChannelAdapter.ChannelSelectListener listener = ((ChannelAdapter) this.owner).selectListener;
                if (listener != null) {
                    CardItem item = (CardItem) this.data;
                    // The flag is read at tap time, and this branch never changes any selection
                    // state.
                    boolean selected = item.selected;
                    ((ChannelSelectFragment) listener).submitPayment(item, this.position, selected);
                }
                break;
            }
            case 1: {
                ChannelAdapter adapter = (ChannelAdapter) this.owner;
                // The open slide-out row is closed and the field cleared before the tap is
                // handled, so a later tap does not close the same view again.
                if (adapter.openedSlidingView != null) {
                    SlidingButtonView openedView = adapter.openedSlidingView;
                    if (openedView != null) {
                        openedView.close();
                        adapter.openedSlidingView = null;
                    }
                }

                CardItem item = (CardItem) this.data;
                // The comparison ignores case, so "ERROR" or "Error" also lead to showErrorDialog,
                // and a row in error state can never become selected through this path.
                if (StringsKt.equals(item.status, "error", true)) {
                    adapter.showErrorDialog(item, this.position, item.selected);
                } else {
                    // A value of -1 means no row is selected. Tapping the row that is already
                    // selected does nothing: there is no refresh and no listener call. Example:
                    // selectedPosition 2 and a tap on row 5 clear row 2's flag and refresh it, set
                    // selectedPosition to 5, refresh row 5, and report (item, 5).
                    int current = adapter.selectedPosition;
                    if (current != this.position) {
                        if (current != -1) {
                            try {
                                List<CardItem> channels = adapter.channels;
                                if (channels == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }

                                // An out-of-range index throws here and is swallowed by the catch
                                // below, so the selection still moves to the new row.
                                channels.get(current).selected = false;
                                if (adapter.recyclerView != null) {
                                    RecyclerView recyclerView = adapter.recyclerView;
                                    if (recyclerView == null) {
                                        Intrinsics.throwNpe();
                                        throw null;
                                    }

                                    // Calling notifyItemChanged while the RecyclerView is
                                    // computing layout raises IllegalStateException, so the
                                    // refresh is skipped then. selectedPosition still holds the
                                    // old index at this point, so the old row is the one
                                    // refreshed.
                                    if (!recyclerView.isComputingLayout()) {
                                        adapter.notifyItemChanged(adapter.selectedPosition);
                                    }
                                }
                            } catch (Exception ignored) {
                                // a failed refresh of the previous row is ignored
                            }
                        }

                        // Only the index moves here; this listener does not set the new item's
                        // selected flag.
                        adapter.selectedPosition = this.position;
                        try {
                            RecyclerView recyclerView = adapter.recyclerView;
                            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                                adapter.notifyItemChanged(adapter.selectedPosition);
                            }
                        } catch (Exception ignored) {
                            // a failed refresh of the new row is ignored
                        }

                        // The listener is called only after both row refreshes have been
                        // attempted.
                        ChannelAdapter.ChannelSelectListener listener = adapter.selectListener;
                        if (listener != null) {
                            ((ChannelSelectFragment) listener).saveSelectionAndFinish(item, this.position);
                        }
                    }
                }
                break;
            }
            // Type 2 runs exactly the same steps as type 1.
            case 2: {
                ChannelAdapter adapter = (ChannelAdapter) this.owner;
                if (adapter.openedSlidingView != null) {
                    SlidingButtonView openedView = adapter.openedSlidingView;
                    if (openedView != null) {
                        openedView.close();
                        adapter.openedSlidingView = null;
                    }
                }

                CardItem item = (CardItem) this.data;
                if (StringsKt.equals(item.status, "error", true)) {
                    adapter.showErrorDialog(item, this.position, item.selected);
                } else {
                    int current = adapter.selectedPosition;
                    if (current != this.position) {
                        if (current != -1) {
                            try {
                                List<CardItem> channels = adapter.channels;
                                if (channels == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }

                                channels.get(current).selected = false;
                                if (adapter.recyclerView != null) {
                                    RecyclerView recyclerView = adapter.recyclerView;
                                    if (recyclerView == null) {
                                        Intrinsics.throwNpe();
                                        throw null;
                                    }

                                    if (!recyclerView.isComputingLayout()) {
                                        adapter.notifyItemChanged(adapter.selectedPosition);
                                    }
                                }
                            } catch (Exception ignored) {
                                // a failed refresh of the previous row is ignored
                            }
                        }

                        adapter.selectedPosition = this.position;
                        try {
                            RecyclerView recyclerView = adapter.recyclerView;
                            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                                adapter.notifyItemChanged(adapter.selectedPosition);
                            }
                        } catch (Exception ignored) {
                            // a failed refresh of the new row is ignored
                        }

                        ChannelAdapter.ChannelSelectListener listener = adapter.selectListener;
                        if (listener != null) {
                            ((ChannelSelectFragment) listener).saveSelectionAndFinish(item, this.position);
                        }
                    }
                }
                break;
            }
            case 3: {
                ChannelAdapter adapter = (ChannelAdapter) this.owner;
                if (adapter.openedSlidingView != null) {
                    SlidingButtonView openedView = adapter.openedSlidingView;
                    if (openedView != null) {
                        openedView.close();
                        adapter.openedSlidingView = null;
                    }
                }

                CardItem item = (CardItem) this.data;
                // Types 3 and 4 replace the error-status check with a channel check. A channel
                // equal to "alipay" in any case, when isAlipayInstalled returns false, shows a
                // dialog instead of changing the selection. Every other channel ignores the
                // install state.
                if (StringsKt.equals(item.channel, "alipay", true) && !adapter.isAlipayInstalled()) {
                    adapter.showAlipayNotInstalledDialog();
                } else {
                    int current = adapter.selectedPosition;
                    if (current != this.position) {
                        if (current != -1) {
                            try {
                                List<CardItem> channels = adapter.channels;
                                if (channels == null) {
                                    Intrinsics.throwNpe();
                                    throw null;
                                }

                                channels.get(current).selected = false;
                                if (adapter.recyclerView != null) {
                                    RecyclerView recyclerView = adapter.recyclerView;
                                    if (recyclerView == null) {
                                        Intrinsics.throwNpe();
                                        throw null;
                                    }

                                    if (!recyclerView.isComputingLayout()) {
                                        adapter.notifyItemChanged(adapter.selectedPosition);
                                    }
                                }
                            } catch (Exception ignored) {
                                // a failed refresh of the previous row is ignored
                            }
                        }

                        adapter.selectedPosition = this.position;
                        try {
                            RecyclerView recyclerView = adapter.recyclerView;
                            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                                adapter.notifyItemChanged(adapter.selectedPosition);
                            }
                        } catch (Exception ignored) {
                            // a failed refresh of the new row is ignored
                        }

                        ChannelAdapter.ChannelSelectListener listener = adapter.selectListener;
                        if (listener != null) {
                            ((ChannelSelectFragment) listener).saveSelectionAndFinish(item, this.position);
                        }
                    }
                }
                break;
            }
            // Type 4 follows type 3, except that the old-row step below has no try block. An
            // out-of-range selectedPosition there throws IndexOutOfBoundsException out of onClick
            // instead of being ignored.
            case 4: {
                ChannelAdapter adapter = (ChannelAdapter) this.owner;
                if (adapter.openedSlidingView != null) {
                    SlidingButtonView openedView = adapter.openedSlidingView;
                    if (openedView != null) {
                        openedView.close();
                        adapter.openedSlidingView = null;
                    }
                }

                CardItem item = (CardItem) this.data;
                if (StringsKt.equals(item.channel, "alipay", true) && !adapter.isAlipayInstalled()) {
                    adapter.showAlipayNotInstalledDialog();
                } else {
                    int current = adapter.selectedPosition;
                    if (current != this.position) {
                        if (current != -1) {
                            // The old row's flag is always cleared; the row is refreshed only when
                            // the list can be refreshed right now. A null channels list throws out
                            // of onClick.
                            RecyclerView recyclerView = adapter.recyclerView;
                            List<CardItem> channels = adapter.channels;
                            if (channels == null) {
                                Intrinsics.throwNpe();
                                throw null;
                            }

                            // adapter.selectedPosition still equals current here, because it is
                            // reassigned only a few lines later.
                            channels.get(adapter.selectedPosition).selected = false;
                            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                                adapter.notifyItemChanged(adapter.selectedPosition);
                            }
                        }

                        adapter.selectedPosition = this.position;
                        try {
                            RecyclerView recyclerView = adapter.recyclerView;
                            if (recyclerView != null && !recyclerView.isComputingLayout()) {
                                adapter.notifyItemChanged(adapter.selectedPosition);
                            }
                        } catch (Exception ignored) {
                            // a failed refresh of the new row is ignored
                        }

                        ChannelAdapter.ChannelSelectListener listener = adapter.selectListener;
                        if (listener != null) {
                            ((ChannelSelectFragment) listener).saveSelectionAndFinish(item, this.position);
                        }
                    }
                }
                break;
            }
            default:
                // Any type outside 0 to 4 throws NullPointerException.
                throw null;
        }

    }

    /**
     * No argument is checked here; a bad type or wrongly typed owner or data only fails when the
     * row is tapped.
     */
    public PayChannelClickListener(int type, int position, Object owner, Object data) {
        this.type = type;
        this.position = position;
        this.owner = owner;
        this.data = data;
    }
}
