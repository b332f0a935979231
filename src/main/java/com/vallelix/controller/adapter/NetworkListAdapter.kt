/*
 * Lists the given networks, each row showing its name and, when present, its subdomain; a tap on a
 * row passes that network to the activity's onNetworkSelected.
 */
package com.vallelix.controller.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vallelix.model.Network
import com.vallelix.ui.activities.SelectNetworkActivity
import nl.vallelix.socrates.R

/** The networks to choose from; a tap selects the network in the activity. */
class NetworkListAdapter(
    private val activity: SelectNetworkActivity,
    private val networks: List<Network>
) : RecyclerView.Adapter<NetworkListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_network, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val network = networks[position]
        holder.name.text = network.name
        holder.subdomain.text = network.subdomain
        // Set on every bind, so a recycled row whose last network had a subdomain hides the view
        // for a network without one.
        holder.subdomain.visibility = if (network.subdomain.isEmpty()) View.GONE else View.VISIBLE
        // Replaced on each bind so the click reports the network now in the row, not the one the
        // holder was first bound to.
        holder.itemView.setOnClickListener { activity.onNetworkSelected(network) }
    }

    override fun getItemCount() = networks.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.networkNameTextView)
        val subdomain: TextView = view.findViewById(R.id.networkSubdomainTextView)
    }
}
