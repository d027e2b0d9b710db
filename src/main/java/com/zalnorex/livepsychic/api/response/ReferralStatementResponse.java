/*
 * Wraps one statement page in data; the nested Page adds its items and page counters, filled only
 * by parsing.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.ReferralStatement;

import java.util.List;

/** One page of the referral statement. */
public class ReferralStatementResponse extends BaseResponse {

    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {

        /**
         * Only this page's statement rows; pageCount and currentPage place the page within the
         * whole statement.
         */
        private List<ReferralStatement> items;
        private int pageCount;
        private int currentPage;

        public List<ReferralStatement> getItems() {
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
