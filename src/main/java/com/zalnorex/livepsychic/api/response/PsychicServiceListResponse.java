/*
 * Wraps one page of services in data; the nested Page adds its items and page counters, filled
 * only by parsing.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.PsychicService;

import java.util.List;

/** One page of the advisors' services matching a search. */
public class PsychicServiceListResponse extends BaseResponse {

    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {
        /**
         * Only this page's services; pageCount and currentPage place the page within the whole
         * result.
         */
        private List<PsychicService> items;
        private int pageCount;
        private int currentPage;

        public List<PsychicService> getItems() {
            return items;
        }

        public int getPageCount() {
            return pageCount;
        }

        public int getCurrentPage() {
            return currentPage;
        }
    }
}
