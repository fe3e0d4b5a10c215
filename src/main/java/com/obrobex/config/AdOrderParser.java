/*
 * Filters and reorders a list of AdRequest candidates by a JSON array of short string codes, with
 * one parse method per ad format. Each method maps every code to an adapter name and a type, looks
 * the request up with findMatchingAd, and collects the hits in code order. The collected list then
 * replaces the contents of the list passed in, which is also the return value. A null or empty
 * sequence, or any exception while parsing, returns the list unchanged.
 */
package com.obrobex.config;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.text.TextUtils;

import com.obrobex.admob.AdmobNetwork;
import com.obrobex.baseadlib.model.AdRequest;
import com.obrobex.fan.FanNetwork;
import com.obrobex.vk.VkNetwork;
import com.obrobex.zjad.HouseAdNetwork;

import java.util.ArrayList;

import org.json.JSONArray;

public class AdOrderParser {

    /**
     * In the banner codes, a-b and a-n pick the AdMob banner or native request and f-b and f-n the
     * Fan ones, each ending in h or r for the type. The codes vk and s map to the Vk banner and
     * house banner with type n. For example, ["a-n-r","vk","s"] applied to buildBannerList's six
     * requests leaves the AdMob native r, Vk and house requests, in that order.
     */
    public static ArrayList<AdRequest> parseBannerSequence(String customerSequence, ArrayList<AdRequest> adRequestList) {
        if (customerSequence != null && !customerSequence.equals("")) {
            try {
                // Parsing happens before anything is changed, so invalid JSON is caught below with
                // the list still intact.
                JSONArray sequence = new JSONArray(customerSequence);
                ArrayList<AdRequest> adList = new ArrayList<>();

                // Unknown codes, and codes with no matching request, add nothing. A code given
                // twice adds the same request twice, since matching never removes entries from the
                // source list.
                for (int i = 0; i < sequence.length(); ++i) {
                    AdRequest request = null;
                    String value = sequence.getString(i);
                    if (value.equals("a-b-h")) {
                        request = findMatchingAd(AdmobNetwork.BANNER, "h", adRequestList);
                    } else if (value.equals("a-b-r")) {
                        request = findMatchingAd(AdmobNetwork.BANNER, "r", adRequestList);
                    } else if (value.equals("a-n-h")) {
                        request = findMatchingAd(AdmobNetwork.NATIVE, "h", adRequestList);
                    } else if (value.equals("a-n-r")) {
                        request = findMatchingAd(AdmobNetwork.NATIVE, "r", adRequestList);
                    } else if (value.equals("f-b-h")) {
                        request = findMatchingAd(FanNetwork.BANNER, "h", adRequestList);
                    } else if (value.equals("f-b-r")) {
                        request = findMatchingAd(FanNetwork.BANNER, "r", adRequestList);
                    } else if (value.equals("f-n-h")) {
                        request = findMatchingAd(FanNetwork.NATIVE, "h", adRequestList);
                    } else if (value.equals("f-n-r")) {
                        request = findMatchingAd(FanNetwork.NATIVE, "r", adRequestList);
                    } else if (value.equals("vk")) {
                        request = findMatchingAd(VkNetwork.BANNER, "n", adRequestList);
                    } else if (value.equals("s")) {
                        request = findMatchingAd(HouseAdNetwork.BANNER, "n", adRequestList);
                    }
                    if (request != null) {
                        adList.add(request);
                    }
                }

                // The list is rewritten only after the whole array was read, so an exception
                // part-way through leaves it untouched. A valid but empty array such as [] empties
                // it.
                adRequestList.clear();
                adRequestList.addAll(adList);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return adRequestList;
    }

    /**
     * In the native codes, a- and f- select the NATIVE_SECONDARY adapters, vk selects Vk CARD and
     * s selects house NATIVE. These match the requests buildCardList creates.
     */
    public static ArrayList<AdRequest> parseNativeSequence(String customerSequence, ArrayList<AdRequest> adRequestList) {
        if (customerSequence != null && !customerSequence.equals("")) {
            try {
                JSONArray sequence = new JSONArray(customerSequence);
                ArrayList<AdRequest> adList = new ArrayList<>();

                for (int i = 0; i < sequence.length(); ++i) {
                    AdRequest request = null;
                    String value = sequence.getString(i);
                    if (value.equals("a-n-h")) {
                        request = findMatchingAd(AdmobNetwork.NATIVE_SECONDARY, "h", adRequestList);
                    } else if (value.equals("a-n-r")) {
                        request = findMatchingAd(AdmobNetwork.NATIVE_SECONDARY, "r", adRequestList);
                    } else if (value.equals("f-n-h")) {
                        request = findMatchingAd(FanNetwork.NATIVE_SECONDARY, "h", adRequestList);
                    } else if (value.equals("f-n-r")) {
                        request = findMatchingAd(FanNetwork.NATIVE_SECONDARY, "r", adRequestList);
                    } else if (value.equals("vk")) {
                        request = findMatchingAd(VkNetwork.CARD, "n", adRequestList);
                    } else if (value.equals("s")) {
                        request = findMatchingAd(HouseAdNetwork.NATIVE, "n", adRequestList);
                    }
                    if (request != null) {
                        adList.add(request);
                    }
                }

                adRequestList.clear();
                adRequestList.addAll(adList);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return adRequestList;
    }

    /**
     * The interstitial codes have no house-ad entry. The a- and f- codes end in h or r, and vk
     * selects the Vk interstitial, whose request has type n.
     */
    public static ArrayList<AdRequest> parseInterstitialSequence(String customerSequence, ArrayList<AdRequest> adRequestList) {
        if (customerSequence != null && !customerSequence.equals("")) {
            try {
                JSONArray sequence = new JSONArray(customerSequence);
                ArrayList<AdRequest> adList = new ArrayList<>();

                for (int i = 0; i < sequence.length(); ++i) {
                    AdRequest request = null;
                    String value = sequence.getString(i);
                    if (value.equals("a-i-h")) {
                        request = findMatchingAd(AdmobNetwork.INTERSTITIAL, "h", adRequestList);
                    } else if (value.equals("a-i-r")) {
                        request = findMatchingAd(AdmobNetwork.INTERSTITIAL, "r", adRequestList);
                    } else if (value.equals("f-i-h")) {
                        request = findMatchingAd(FanNetwork.INTERSTITIAL, "h", adRequestList);
                    } else if (value.equals("f-i-r")) {
                        request = findMatchingAd(FanNetwork.INTERSTITIAL, "r", adRequestList);
                    } else if (value.equals("vk")) {
                        request = findMatchingAd(VkNetwork.INTERSTITIAL, "n", adRequestList);
                    }
                    if (request != null) {
                        adList.add(request);
                    }
                }

                adRequestList.clear();
                adRequestList.addAll(adList);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return adRequestList;
    }

    /**
     * The video codes follow the interstitial scheme with v in the middle, resolving to the VIDEO
     * adapters.
     */
    public static ArrayList<AdRequest> parseVideoSequence(String customerSequence, ArrayList<AdRequest> adRequestList) {
        if (customerSequence != null && !customerSequence.equals("")) {
            try {
                JSONArray sequence = new JSONArray(customerSequence);
                ArrayList<AdRequest> adList = new ArrayList<>();

                for (int i = 0; i < sequence.length(); ++i) {
                    AdRequest request = null;
                    String value = sequence.getString(i);
                    if (value.equals("a-v-h")) {
                        request = findMatchingAd(AdmobNetwork.VIDEO, "h", adRequestList);
                    } else if (value.equals("a-v-r")) {
                        request = findMatchingAd(AdmobNetwork.VIDEO, "r", adRequestList);
                    } else if (value.equals("f-v-h")) {
                        request = findMatchingAd(FanNetwork.VIDEO, "h", adRequestList);
                    } else if (value.equals("f-v-r")) {
                        request = findMatchingAd(FanNetwork.VIDEO, "r", adRequestList);
                    } else if (value.equals("vk")) {
                        request = findMatchingAd(VkNetwork.VIDEO, "n", adRequestList);
                    }
                    if (request != null) {
                        adList.add(request);
                    }
                }

                adRequestList.clear();
                adRequestList.addAll(adList);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return adRequestList;
    }

    /**
     * Returns the first request, in list order, whose adapter name equals name and whose type
     * fits, or null when none does. Several requests can share an adapter name, so the type
     * decides. For example, asking for AdmobNetwork.NATIVE with r over buildBannerList's list
     * skips the h entry and returns the later r entry.
     */
    public static AdRequest findMatchingAd(String name, String type, ArrayList<AdRequest> adRequestList) {
        for (AdRequest request : adRequestList) {
            if (request.getAdapterName().equals(name)) {
                // An empty requested type matches only an entry whose own type is also empty. A
                // non-empty entry type, n included, never matches it.
                if (TextUtils.isEmpty(type) && TextUtils.isEmpty(request.getType())) {
                    return request;
                }
                // an entry of type "n" matches any requested non-empty type
                if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(request.getType()) && (type.equals(request.getType()) || "n".equals(request.getType()))) {
                    // Reached when the types are equal or the entry's type is n. For example,
                    // asking for the Vk banner with h would also return its n entry.
                    return request;
                }
            }
        }
        return null;
    }
}
