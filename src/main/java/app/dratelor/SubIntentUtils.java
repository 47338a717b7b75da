/*
 * Handles intents chained through a "sub_intent_key" extra, where each intent may carry the next.
 * Attaching puts a new intent on the innermost link, and unwrapping follows the chain down to it.
 * Launching first tries the outermost intent through an Activity or Fragment starter and, on any
 * exception, retries with the next intent down the chain.
 */
package app.dratelor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

final class SubIntentUtils {
        static Intent getSubIntent(@NonNull Intent intent) {
            // API 33 and above use the typed getParcelableExtra, and older versions fall back to
            // the untyped form.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ?intent.getParcelableExtra("sub_intent_key", Intent.class)
                    :intent.getParcelableExtra("sub_intent_key");
        }

        static Intent unwrapSubIntent(@NonNull Intent intent) {
            Intent subIntent = getSubIntent(intent);
            if (subIntent != null) {
                // Recurses until an intent has no nested one, so for a chain A to B to C it
                // returns C.
                return unwrapSubIntent(subIntent);
            }
            return intent;
        }

        static Intent attachSubIntent(@Nullable Intent intent,
                                             @Nullable Intent subIntent) {
            // If intent is null, subIntent is returned; if both are null, null is returned. For A
            // already holding B, attaching C puts C on B and returns A.
            if (intent == null && subIntent != null) {
                return subIntent;
            } else if (subIntent == null) {
                return intent;
            } else {
                unwrapSubIntent(intent).putExtra("sub_intent_key", subIntent);
                return intent;
            }
        }

        static boolean startSubIntent(@NonNull final Activity activity,
                                             @NonNull Intent intent,
                                             int requestCode) {
            return launchSubIntent(new ActivityStarter(activity), intent, requestCode);
        }

        static boolean startSubIntentFromFragment(@NonNull final Fragment fragment,
                                                         @NonNull Intent intent,
                                                         int requestCode) {
            return launchSubIntent(new FragmentStarter(fragment), intent, requestCode);
        }

        static boolean launchSubIntent(@NonNull Launcher launcher,
                                              @NonNull Intent intent,
                                              int requestCode) {
            try {
                // The outer intent is started while still carrying its nested intents.
                launcher.startForResult(intent, requestCode);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the nested intent is tried with the same requestCode. For a chain A
                // to B, a failing A falls back to B, and the result is false only once no nested
                // intent is left.
                Intent subIntent = getSubIntent(intent);
                if (subIntent != null) {
                    return launchSubIntent(launcher, subIntent, requestCode);
                }
                return false;
            }
            return true;
        }

        interface Launcher {
            void startForResult(@NonNull Intent intent, int requestCode);
        }

        static class ActivityStarter implements Launcher {
            private final Activity activity;

            /**
             * The constructor is private, so only SubIntentUtils creates starters.
             */
            private ActivityStarter(@NonNull Activity activity) {
                this.activity = activity;
            }

            @Override
            public void startForResult(@NonNull Intent intent, int requestCode) {
                activity.startActivityForResult(intent, requestCode);
            }
        }

        static class FragmentStarter implements Launcher {
            private final Fragment fragment;

            private FragmentStarter(@NonNull Fragment fragment) {
                this.fragment = fragment;
            }

            @Override
            public void startForResult(@NonNull Intent intent, int requestCode) {
                fragment.startActivityForResult(intent, requestCode);
            }
        }
    }
