/*
 * Wraps one testimonial page in data; the nested Page holds that page's items and counters, filled
 * only by parsing.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.Testimonial;

import java.util.List;

/** One page of testimonials with the list's total, and (for advisors) the moderation rules. */
public class MyTestimonialResponse extends BaseResponse {

    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {

        /**
         * Only this page's testimonials.
         */
        private List<Testimonial> items;
        private int pageCount;
        private int currentPage;
        /**
         * totalCount spans every page, so it can exceed items.size(); pageCount and currentPage
         * place this page among them.
         */
        private int totalCount;
        private String moderationInfo;

        public List<Testimonial> getItems() {
            return items;
        }

        public int getPageCount() {
            return pageCount;
        }

        public int getCurrentPage() {
            return currentPage;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public String getModerationInfo() {
            return moderationInfo;
        }
    }
}
