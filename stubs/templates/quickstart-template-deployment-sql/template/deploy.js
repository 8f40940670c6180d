// {{ packageName }}, made by quick from the SQL deployment template stand-in.
const target = {
  company: '{{ companyName }}',
  database: '{{ dialect }}://{{ dbUser }}@{{ dbHost }}:{{ dbPort }}/{{ dbName }}',
};
console.log('Deployment of {{ packageName }} by {{ authorName }}:', JSON.stringify(target));
