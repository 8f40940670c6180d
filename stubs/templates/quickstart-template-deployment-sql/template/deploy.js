// {{ packageName }}, from the SQL deployment template stand-in.
console.log('Deployment of {{ packageName }} by {{ authorName }} for {{ companyName }}:',
  '{{ dialect }}://{{ dbUser }}@{{ dbHost }}:{{ dbPort }}/{{ dbName }}');
