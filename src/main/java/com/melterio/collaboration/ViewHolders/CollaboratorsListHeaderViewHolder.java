/*
 * A header row that shows a title and, when the layout includes one, a placeholder search field
 * that turns gaining focus into a click callback.
 */
package com.melterio.collaboration.ViewHolders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cloudboxshare.R;

public class CollaboratorsListHeaderViewHolder extends RecyclerView.ViewHolder {
    
        private TextView mHeader;

        private Context mContext;
        
        private EditText mSearchText;

        public CollaboratorsListHeaderViewHolder(Context context, View itemView) {
            super(itemView);

            mContext = context;

            mHeader = (TextView) this.itemView.findViewById(R.id.collaborateHeader);

            // May be null when the inflated header has no search field, which setEditTextListener
            // checks.
            mSearchText = (EditText) this.itemView.findViewById(R.id.dummySearchCollaborator);

        }

        /**
         * Resolves a string resource id; the String overload below sets text directly.
         */
        public void setHeader(int resourceId){
            mHeader.setText(mContext.getString(resourceId));
        }

        public void setHeader(String title){
            mHeader.setText(title);
        }

        
        public void setEditTextListener(final View.OnClickListener listener)
        {
        	if(mSearchText!=null)
        	{
        		// Only gaining focus calls the listener, passing the edit text as the view; losing
        		// focus does nothing.
        		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    		        @Override
    		        public void onFocusChange(View v, boolean hasFocus) {
    		        	if(hasFocus)
    		        		listener.onClick(v);
    		        }
    		    });
        	}
        }
    }
