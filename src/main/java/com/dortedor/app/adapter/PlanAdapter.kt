/*
 * Shows a fixed list of membership plans through view binding. The list is never replaced, so
 * positions stay valid for the adapter's lifetime. The click listener is set once per holder and
 * looks up the plan by adapterPosition at tap time.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.databinding.ItemMembershipPlanBinding
import com.dortedor.app.model.MembershipPlan
import com.dortedor.app.utils.TvFocusHelper

/**
 * Membership plan cards (type, days, price) for the plans grid; a tap hands the plan to onClick.
 */
class PlanAdapter(
    private val plans: List<MembershipPlan>,
    private val onClick: (MembershipPlan) -> Unit
) : RecyclerView.Adapter<PlanAdapter.PlanViewHolder>() {

    inner class PlanViewHolder(val binding: ItemMembershipPlanBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onClick(plans[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlanViewHolder {
        val binding = ItemMembershipPlanBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Plan cards grow by 5% on focus, more than the default scale the other rows use.
        TvFocusHelper.setupItemFocus(binding.root, scaleOnFocus = 1.05f)
        return PlanViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PlanViewHolder, position: Int) {
        val plan = plans[position]
        // Only the type is uppercased. Days and price are printed as given, the price after a
        // rupee sign; for example, 30 and 199 give "30 Days" and "₹199".
        holder.binding.tvPlanType.text = plan.type.uppercase()
        holder.binding.tvPlanDays.text = "${plan.days} Days"
        holder.binding.tvPlanPrice.text = "₹${plan.price}"
    }

    override fun getItemCount(): Int = plans.size
}
