/*
 * A row for the "too many results" message, whose header and explanation are shown or hidden
 * together.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cloudboxshare.R;

public class CollaboratorsSearchMsgHolder extends RecyclerView.ViewHolder {
    
        private TextView mHeader;
        private TextView mMsg;

        private Context mContext;
        

        public CollaboratorsSearchMsgHolder(Context context, View itemView) {
            super(itemView);
            

            mContext = context;

            mHeader = (TextView) this.itemView.findViewById(R.id.too_many_results_header);
            mMsg = (TextView) this.itemView.findViewById(R.id.narrow_your_search);
            
        }


        /**
         * The search adapter passes true on every bind; false hides both views.
         */
        public void setMsgVisibility(boolean isVisible){
        	if (isVisible == true)
        	{
        		mHeader.setVisibility(View.VISIBLE);
                mMsg.setVisibility(View.VISIBLE);
        	}
        	else
        	{
        		mHeader.setVisibility(View.GONE);
                mMsg.setVisibility(View.GONE);
        	}
        	
        }
    }
