/*
 * Wraps one page of refunds in data; the nested Page adds its items and page counters, filled only
 * by parsing.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.RefundRequest;

import java.util.List;

/** One page of an advisor's refund requests or handled refunds. */
public class RefundRequestResponse extends BaseResponse {

    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {

        /**
         * Only this page's refunds; pageCount and currentPage place the page within the whole
         * list.
         */
        private List<RefundRequest> items;
        private int pageCount;
        private int currentPage;

        public List<RefundRequest> getItems() {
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
