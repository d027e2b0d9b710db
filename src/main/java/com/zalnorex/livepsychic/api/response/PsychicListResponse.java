/*
 * Wraps one page of advisors in data; the page holds only its items.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.PsychicProfile;

import java.util.List;

/** One page of the advisors list, sorted and filtered as asked. */
public class PsychicListResponse extends BaseResponse {

    private Page data;

    public Page getData() {
        return data;
    }

    /**
     * There is no page count or current page here, so whether more pages exist cannot be told from
     * this answer alone.
     */
    public static class Page {
        private List<PsychicProfile> items;

        public List<PsychicProfile> getItems() {
            return items;
        }
    }
}
