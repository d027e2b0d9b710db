/*
 * Wraps one testimonial page in data; the nested Page adds its items, page counters and overall
 * total, filled only by parsing.
 */
package com.zalnorex.livepsychic.api.response;

import com.zalnorex.livepsychic.api.model.Testimonial;

import java.util.List;

/** One page of an advisor's testimonials. */
public class TestimonialResponse extends BaseResponse {

    private Page data;

    public Page getData() {
        return data;
    }

    public static class Page {
        private List<Testimonial> items;
        private int pageCount;
        private int currentPage;
        /**
         * totalCount spans all pages, while items holds only this one, so it can exceed
         * items.size().
         */
        private int totalCount;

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
    }
}
